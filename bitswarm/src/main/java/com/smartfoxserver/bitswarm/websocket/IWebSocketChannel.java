package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;
import java.util.List;

/**
 * An interface for a class representing a WebSocket Channel (Server or Client).
 *
 */
public interface IWebSocketChannel
{
	void write(byte[] data);
	void write(String str);

	ISession getSFSSession();
	Object getWSSession();

	boolean isConnected();
	SocketAddress getRemoteAddress();
	SocketAddress getLocalAddress();

	void close();

	/**
	 * The session being resumed is passed in, along with the messages queued on its previous
	 * channel, so they can be sent on this one.
	 */
	void handleReconnection(ISession session, List<byte[]> msg);
	List<byte[]> getQueuedMessages();
}
