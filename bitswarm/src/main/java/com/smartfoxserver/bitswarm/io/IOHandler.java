package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.nio.ByteBuffer;

/**
 * Receives a session's input; the engine's caller hands in the implementation.
 */
public interface IOHandler
{
	/**
	 * TCP input arrives as a ByteBuffer, UDP input as one datagram's bytes.
	 */
	void onTCPRead(ISession session, ByteBuffer buff);

	void onUDPRead(ISession session, byte[] datagram);
}
