package com.smartfoxserver.v2.bluebox.data;

/**
 * A BlueBox message: the client's session id (null before the handshake), a command and its data.
 */
public interface IBBMessage
{
	String getSessionId();

	String getCommand();

	/**
	 * May be null, meaning no data.
	 */
	Object getData();
}
