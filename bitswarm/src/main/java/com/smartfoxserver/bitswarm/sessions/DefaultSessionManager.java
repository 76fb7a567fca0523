package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.events.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the engine's sessions by their hash id.
 */
public class DefaultSessionManager implements ISessionManager
{
	private final Map<String, ISession> sessionsByHash = new ConcurrentHashMap<>();

	/**
	 * The session is not registered here; the caller must pass it to addSession.
	 */
	public ISession createBlueBoxSession()
	{
		return new Session(SessionType.BLUEBOX);
	}

	public void addSession(ISession session)
	{
		// A session with the same hash id replaces the earlier entry.
		sessionsByHash.put(session.getHashId(), session);
	}

	public void removeSession(ISession session)
	{
		sessionsByHash.remove(session.getHashId());
	}

	public ISession getSessionByHash(String hashId)
	{
		return sessionsByHash.get(hashId);
	}

	/**
	 * Removes the session and fires "sessionLost" with the session as its "session" parameter.
	 */
	public void terminateSession(ISession session)
	{
		// Removed before the event fires, so listeners can no longer look it up by hash.
		removeSession(session);

		Event event = new Event("sessionLost");
		event.setParameter("session", session);
		BitSwarmEngine.getInstance().dispatchEvent(event);
	}
}
