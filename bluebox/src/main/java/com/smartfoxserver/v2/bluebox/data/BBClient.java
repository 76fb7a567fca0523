/*
 * Ties a session to the remote host of a BlueBox client. The session id is read from the session
 * on each call, and the activity time is fixed when the client is built.
 */
package com.smartfoxserver.v2.bluebox.data;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;

/**
 * A client of the BlueBox tunnel; its session id is its session's hash id
 * (BBConstants.SESSION_ID_LEN characters).
 */
public class BBClient implements IBBClient
{
	private final ISession session;
	private final String remoteHost;
	private final long lastActivityTime;

	public BBClient(ISession session, String remoteHost)
	{
		this.session = session;
		this.remoteHost = remoteHost;
		// Final and set once; the idle test overrides the getter to return 0 instead.
		this.lastActivityTime = System.currentTimeMillis();
	}

	public String getSessionId()
	{
		return session.getHashId();
	}

	public ISession getSession()
	{
		return session;
	}

	public long getLastActivityTime()
	{
		return lastActivityTime;
	}

	@Override
	public String toString()
	{
		return String.format("{ BBClient: %s, %s }", getSessionId(), remoteHost);
	}
}
