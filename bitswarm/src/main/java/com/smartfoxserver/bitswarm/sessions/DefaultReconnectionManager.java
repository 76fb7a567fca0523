package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.service.BaseCoreService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the frozen sessions that may still be resumed, by their hash id.
 */
public abstract class DefaultReconnectionManager extends BaseCoreService implements IReconnectionManager
{
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final BitSwarmEngine engine = BitSwarmEngine.getInstance();
	protected final ISessionManager sessionManager;
	protected final Map<String, ISession> frozenSessionsByHash = new ConcurrentHashMap<>();

	/**
	 * When true, a session that was never frozen can be resumed too.
	 */
	protected boolean allowUnfrozenReconnection = false;

	public DefaultReconnectionManager(ISessionManager sessionManager)
	{
		this.sessionManager = sessionManager;
	}

	public void onSessionLost(ISession session)
	{
		// Freezing before the put means any session found in the map is already frozen.
		session.freeze();
		frozenSessionsByHash.put(session.getHashId(), session);
	}

	protected ISession getReconnectableSession(String token)
	{
		// Returns null when no frozen session has this hash.
		return frozenSessionsByHash.get(token);
	}

	protected void removeSession(ISession session)
	{
		// Removes by hash id, matching the key used by onSessionLost.
		frozenSessionsByHash.remove(session.getHashId());
	}
}
