/*
 * Core service for WebSocket support. The constructor builds the protocol codec by reflection from
 * a class name and creates a WSReconnectionManager over the engine's session manager. init starts
 * that manager once, and reconnectSession resumes a prior session through it and then drops the
 * temporary session.
 */
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.exceptions.SessionReconnectionException;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.service.BaseCoreService;
import com.smartfoxserver.bitswarm.sessions.IReconnectionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketService extends BaseCoreService
{
	private volatile boolean inited = false;

	private final IProtocolCodec protocolCodec;
	private final boolean isActive;

	private final IReconnectionManager reconnectionManager;

	private final Logger log = LoggerFactory.getLogger(this.getClass());
	private final BitSwarmEngine engine;

	/**
	 * Throws if the class cannot be found, has no accessible no-argument constructor, or is not an
	 * IProtocolCodec.
	 */
	public WebSocketService(String wsCodecClassName) throws Exception
	{
		// Every instance built this way reports itself as active.
		this.isActive = true;
		this.reconnectionManager = new WSReconnectionManager(BitSwarmEngine.getInstance().getSessionManager());
		this.engine = BitSwarmEngine.getInstance();
		Class<?> wsCodecImplClass = Class.forName(wsCodecClassName);
		protocolCodec = (IProtocolCodec) wsCodecImplClass.getDeclaredConstructor().newInstance();
	}

	@Override
	public void init(Object o)
	{
		// A second call to init throws.
		if (inited)
			throw new IllegalArgumentException("Service is already initialized. Destroy it first!");

		((WSReconnectionManager)reconnectionManager).init(null);
		inited = true;
	}

	@Override
	public void destroy(Object o)
	{
		super.destroy(o);
	}

	public boolean isActive()
	{
		return isActive;
	}

	public IProtocolCodec getProtocolCodec()
	{
		return protocolCodec;
	}

	public IReconnectionManager getReconnectionManager()
	{
		return reconnectionManager;
	}

	public ISession reconnectSession(ISession tempSession, String sessionToken) throws SessionReconnectionException, IOException
	{
		// If reconnection throws, the next step is skipped, so the temporary session stays
		// registered with the session manager.
		ISession resumedSession = reconnectionManager.reconnectSession(tempSession, sessionToken);

		// Remove Temp session
		engine.getSessionManager().removeSession(tempSession);

		// The log line also records how many reconnection seconds the resumed session has.
		log.info("Session was resurrected: " + resumedSession + ", using temp Session: " + tempSession + ", " + resumedSession.getReconnectionSeconds());

		return resumedSession;
	}
}
