package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

/**
 * A client connected through the BlueBox HTTP tunnel.
 */
public interface IBBClient
{
	/**
	 * The session id sent to the client, its session's hash id.
	 */
	String getSessionId();

	ISession getSession();

	long getLastActivityTime();
}
