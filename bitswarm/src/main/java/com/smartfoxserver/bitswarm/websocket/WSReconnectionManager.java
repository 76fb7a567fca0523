/*
 * Reconnects a WebSocket client to its earlier session. The session is found by its previous token
 * among frozen sessions, or among live ones when unfrozen reconnection is allowed. The new channel
 * is then moved onto that session, the session is unfrozen, the old channel's queued messages are
 * handed over, and a success event is fired.
 */
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.events.Event;
import com.smartfoxserver.bitswarm.exceptions.SessionReconnectionException;
import com.smartfoxserver.bitswarm.sessions.DefaultReconnectionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;

public class WSReconnectionManager extends DefaultReconnectionManager
{
	private static final String SERVICE_NAME = "WebSocketReconnectionManager";

	public WSReconnectionManager(ISessionManager sessionManager) {
		super(sessionManager);
	}

	@Override
	public void init(Object o)
	{
		super.init(o);
	}

	@Override
	public void destroy(Object o)
	{
		super.destroy(o);
	}

	@Override
	public String getName()
	{
		return WSReconnectionManager.SERVICE_NAME;
	}

	@Override
	public ISession reconnectSession(ISession tempSession, String prevSessionToken) throws SessionReconnectionException
	{
		// The temporary session carries the newly opened channel under the "wsChannel" system
		// property.
		IWebSocketChannel tempWsSession = (IWebSocketChannel) tempSession.getSystemProperty("wsChannel");
		ISession session = getReconnectableSession(prevSessionToken);

		// With unfrozen reconnection allowed, a session that was never frozen can still be resumed
		// by looking up its hash in the engine's session manager.
		if (session == null && allowUnfrozenReconnection)
		{
			session = engine.getSessionManager().getSessionByHash(prevSessionToken);
		}

		if (session == null)
		{
			throw new SessionReconnectionException("WSSession Reconnection failure. The passed Session is not managed by the ReconnectionManager: " + tempWsSession);
		}

		if (!tempWsSession.isConnected())
		{
			throw new SessionReconnectionException("WSSession Reconnection failure. The new websocket is not connected: " + session.toString());
		}

		// Verify if the reconnection window is still valid
		if (session.isReconnectionTimeExpired() && !allowUnfrozenReconnection)
		{
			// The expiry check is reached only when unfrozen reconnection is off, so an expired
			// window fails only in that mode.
			throw new SessionReconnectionException("Session Reconnection failure. Time expired for Session: " + session.toString());
		}

		// Replace socket Channel with a new one
		IWebSocketChannel oldWsSession = ((IWebSocketChannel) session.getSystemProperty("wsChannel"));
		// The old channel was read just above, before this overwrite, so its queued messages can
		// still be passed to the new channel below.
		session.setSystemProperty("wsChannel", tempWsSession);

		// Remove Old Session from Managed sessions
		removeSession(session);

		// unfreeze session now
		session.unfreeze();

		// Handle reconnection, sending any queued messages
		tempWsSession.handleReconnection(session, oldWsSession.getQueuedMessages());

		// Notify event of successful reconnection
		dispatchReconnectionEvent(session);

		// Logging happens after removeSession, so the inherited frozen-session map shows only the
		// sessions still waiting.
		if (logger.isDebugEnabled()) logger.debug("Reconnection done. Sessions remaining: " + frozenSessionsByHash);

		return session;
	}

	private void dispatchReconnectionEvent(ISession session)
	{
		// Listeners find the resumed session under the "session" parameter of this event.
		Event event = new Event("sessionReconnectionSuccess");
		event.setParameter("session", session);

		engine.dispatchEvent(event);
	}
}
