/*
 * Immutable holder for the session id, command and data that BBMessageCodec builds when it decodes
 * a message.
 */
package com.smartfoxserver.v2.bluebox.data;

public class BBMessage implements IBBMessage
{
	private final String sessionId;
	private final String command;
	private final Object data;

	public BBMessage(String sessionId, String command, Object data)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.data = data;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getCommand()
	{
		return command;
	}

	public Object getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		// Used in logs; a null session id or data prints as "null".
		return String.format("{ BBMessage: %s, SessionId: %s, Data: %s }", command, sessionId, data);
	}
}
