/*
 * Builds two-byte ping and pong messages: a header with only the ping flag, then 0 for ping or 1
 * for pong. Both encodings are made once when the class loads, and each getter returns the same
 * array every time.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import com.smartfoxserver.bitswarm.rdp.Buffers;

import java.nio.ByteBuffer;

public final class PingPacket
{
	private static int RDP_PING_SIZE = 2; // header + byte isPing (0=Ping, 1=Pong)
	private static PacketHeader header = new PacketHeader(false, false, false, false, true); // Ping only
	
	private static final byte [] encodedPing;
	private static final byte [] encodedPong;
	
	static {
		// This works because the header field above is already set, since static initializers run
		// in source order.
		encodedPing = new PingPacket(true).encode();
		encodedPong = new PingPacket(false).encode();
	}
	
	private boolean ping; // true = ping, false = pong
	
	private PingPacket(boolean isPing)
	{
		this.ping = isPing;
	}
	
	public static byte[] getEncodedPing()
	{
		return encodedPing;
	}
	
	public static byte[] getEncodedPong()
	{
		return encodedPong;
	}
	
	public static PingPacket decode(ByteBuffer bb)
	{
		byte type = bb.get();
		// Any byte other than 0 decodes as a pong.
		return new PingPacket(type == 0 ? true : false);
	}
	
	public boolean isPing()
	{
		return ping;
	}
	
	private byte[] encode()
	{
		ByteBuffer bb = Buffers.allocate(RDP_PING_SIZE);
		
		header.encode(bb);
		bb.put(ping ? (byte)0 : (byte)1);
		
		return Buffers.array(bb);
	}
	
	@Override
	public String toString()
	{
		return this.isPing() ? "{ Ping }" : "{ Pong }";
	}

}
