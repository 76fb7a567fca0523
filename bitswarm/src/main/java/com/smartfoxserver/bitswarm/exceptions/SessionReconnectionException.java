/*
 * Thrown when a session cannot be resumed; it carries only a message.
 */
package com.smartfoxserver.bitswarm.exceptions;

public class SessionReconnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SessionReconnectionException(String message)
	{
		super(message);
	}
}
