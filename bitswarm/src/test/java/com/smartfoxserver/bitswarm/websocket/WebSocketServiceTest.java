/*
 * Tests WebSocketService: loading its protocol codec by class name, allowing a single init, and
 * resuming sessions. The session helper binds a stub Channel under the "wsChannel" system property
 * and registers the session with the shared BitSwarmEngine. A dropped session goes to the
 * reconnection manager through onSessionLost; then a session for the new connection offers the
 * dropped session's hash id as its token. The stub records what handleReconnection receives, so
 * tests can see which session and queued messages moved across.
 */
package com.smartfoxserver.bitswarm.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.exceptions.SessionReconnectionException;
import com.smartfoxserver.bitswarm.io.IProtocolCodec;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.Session;
import com.smartfoxserver.bitswarm.sessions.SessionType;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WebSocketServiceTest
{
	/** The codec the caller names by its class. */
	public static class Codec implements IProtocolCodec
	{
	}

	/** A channel as the caller's WebSocket transport would hand it in. */
	static class Channel implements IWebSocketChannel
	{
		/**
		 * Fixed when the channel is built and reported by isConnected; reconnectSession refuses a
		 * requester whose channel is not connected.
		 */
		final boolean connected;
		/**
		 * Messages left on this channel; the resume test checks that this same list object reaches
		 * the new channel.
		 */
		final List<byte[]> queued = new ArrayList<>();
		/**
		 * Set by handleReconnection and returned by getSFSSession.
		 */
		ISession resumed;
		List<byte[]> resent;

		Channel(boolean connected)
		{
			this.connected = connected;
		}

		public void write(byte[] data) { }
		public void write(String str) { }
		public ISession getSFSSession() { return resumed; }
		public Object getWSSession() { return null; }
		public boolean isConnected() { return connected; }
		public SocketAddress getRemoteAddress() { return null; }
		public SocketAddress getLocalAddress() { return null; }
		public void close() { }
		public List<byte[]> getQueuedMessages() { return queued; }

		public void handleReconnection(ISession session, List<byte[]> msg)
		{
			resumed = session;
			resent = msg;
		}
	}

	private final BitSwarmEngine engine = BitSwarmEngine.getInstance();

	/**
	 * With 0 seconds, the reconnection window of a lost session has already passed after the 20 ms
	 * sleep in the expiry test.
	 */
	private ISession session(Channel channel, int reconnectionSeconds)
	{
		ISession session = new Session(SessionType.WEBSOCKET);
		session.setSystemProperty("wsChannel", channel);
		session.setReconnectionSeconds(reconnectionSeconds);
		engine.getSessionManager().addSession(session);
		return session;
	}

	@Test
	void loadsItsCodecByNameAndInitsOnce() throws Exception
	{
		WebSocketService service = new WebSocketService(Codec.class.getName());

		assertInstanceOf(Codec.class, service.getProtocolCodec());
		// A second init throws IllegalArgumentException; an unknown class name makes the
		// constructor throw ClassNotFoundException.
		service.init(null);
		assertThrows(IllegalArgumentException.class, () -> service.init(null));
		assertThrows(ClassNotFoundException.class, () -> new WebSocketService("no.such.Codec"));
	}

	@Test
	void resumesADroppedSessionOnTheNewChannel() throws Exception
	{
		WebSocketService service = new WebSocketService(Codec.class.getName());
		List<Object> resumedEvents = new ArrayList<>();
		// Collects the "session" parameter of each sessionReconnectionSuccess event raised by the
		// engine.
		engine.addEventListener("sessionReconnectionSuccess", event -> resumedEvents.add(event.getParameter("session")));

		Channel oldChannel = new Channel(false);
		oldChannel.queued.add("pending".getBytes());
		// The dropped session has a 5-second window and a disconnected channel holding one pending
		// message.
		ISession dropped = session(oldChannel, 5);
		service.getReconnectionManager().onSessionLost(dropped);

		Channel newChannel = new Channel(true);
		ISession temp = session(newChannel, 0);

		// Resuming returns the dropped session, moves the new channel onto it and hands it the old
		// channel's queued list. The temporary session is removed from the session manager.
		assertSame(dropped, service.reconnectSession(temp, dropped.getHashId()));
		assertSame(newChannel, dropped.getSystemProperty("wsChannel"));
		assertSame(dropped, newChannel.resumed);
		assertSame(oldChannel.queued, newChannel.resent);
		assertNull(engine.getSessionManager().getSessionByHash(temp.getHashId()));
		assertTrue(resumedEvents.contains(dropped));

		// resumed once: the same token no longer resumes anything
		assertThrows(SessionReconnectionException.class, () -> service.reconnectSession(session(new Channel(true), 0), dropped.getHashId()));
	}

	@Test
	void refusesUnknownDisconnectedAndExpiredReconnections() throws Exception
	{
		WebSocketService service = new WebSocketService(Codec.class.getName());
		ISession kept = session(new Channel(false), 5);
		service.getReconnectionManager().onSessionLost(kept);

		// An unknown token is refused.
		assertThrows(SessionReconnectionException.class, () -> service.reconnectSession(session(new Channel(true), 0), "unknown"));

		ISession disconnected = session(new Channel(false), 0);
		// The requester's channel is not connected, so the attempt is refused and the requester
		// stays registered.
		assertThrows(SessionReconnectionException.class, () -> service.reconnectSession(disconnected, kept.getHashId()));
		assertSame(disconnected, engine.getSessionManager().getSessionByHash(disconnected.getHashId()));

		ISession expired = session(new Channel(false), 0);
		service.getReconnectionManager().onSessionLost(expired);
		// Twenty milliseconds outlast a window of 0 seconds, so this lost session can no longer be
		// resumed.
		Thread.sleep(20);
		assertTrue(expired.isReconnectionTimeExpired());
		assertThrows(SessionReconnectionException.class, () -> service.reconnectSession(session(new Channel(true), 0), expired.getHashId()));

		// the failed attempts left the kept session resumable
		assertSame(kept, service.reconnectSession(session(new Channel(true), 0), kept.getHashId()));
		assertFalse(kept.isReconnectionTimeExpired());
	}
}
