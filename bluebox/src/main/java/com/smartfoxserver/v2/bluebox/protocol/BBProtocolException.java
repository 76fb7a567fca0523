/*
 * Checked exception BBMessageCodec throws when a message lacks its session id or its command.
 */
package com.smartfoxserver.v2.bluebox.protocol;

public class BBProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BBProtocolException(String message)
	{
		super(message);
	}
}
