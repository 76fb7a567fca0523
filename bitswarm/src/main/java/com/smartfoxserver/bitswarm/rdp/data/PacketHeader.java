/*
 * Holds a packet's five flags and packs them into one byte: reliable 0x80, ordered 0x40, ack 0x20,
 * frag 0x10 and ping 0x08. The three low bits stay zero when encoding and are ignored when
 * decoding.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

public class PacketHeader
{
	// byte 0
	private boolean reliable;
	private boolean ordered;
	private boolean ack;
	private boolean frag;
	private boolean ping;

	private PacketHeader()
	{
	}

	public PacketHeader(boolean reliable, boolean ordered, boolean ack, boolean frag, boolean ping)
	{
		this.reliable = reliable;
		this.ordered = ordered;
		this.ack = ack;
		this.frag = frag;
		this.ping = ping;
	}

	public static PacketHeader decode(ByteBuffer bb)
	{
		byte hdrByte = bb.get();

		PacketHeader header = new PacketHeader();

		// The byte is sign-extended to int, but masking with 0x80 still leaves 0x80 when the top
		// bit is set.
		header.reliable = (hdrByte & 0x80) > 0;
		header.ordered = (hdrByte & 0x40) > 0;
		header.ack = (hdrByte & 0x20) > 0;
		header.frag = (hdrByte & 0x10) > 0;
		header.ping = (hdrByte & 0x08) > 0;

		return header;
	}

	public boolean isAck()
	{
		return ack;
	}

	public boolean isFrag()
	{
		return frag;
	}

	public boolean isOrdered()
	{
		return ordered;
	}

	public boolean isRealiable()
	{
		return reliable;
	}

	public boolean isRaw()
	{
		// Any header with neither reliable nor ordered set is raw, whatever its other flags.
		return !reliable && !ordered; // isUnreliable
	}

	public boolean isPing()
	{
		return ping;
	}

	private byte toByte()
	{ // header for Data Packet
		// Each flag is a distinct bit on a zero start, so XOR works as set; for example, reliable,
		// ordered and ack give 0xE0.
		byte header = 0x00;

		if (reliable)
			header ^= 0x80; // Flip leftmost bit
		if (ordered)
			header ^= 0x40;
		if (ack)
			header ^= 0x20;
		if (frag)
			header ^= 0x10;
		if (ping)
			header ^= 0x08;

		return header;
	}

	public void encode(ByteBuffer bb)
	{
		bb.put(toByte());
	}

	@Override
	public String toString()
	{
		return String.format("{ Rel: %s, Ord: %s, Ack: %s, Frg: %s, Png: %s }", 
				reliable, ordered, ack, frag, ping);
	}
}
