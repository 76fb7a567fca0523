/*
 * Carries the latest received id and the 64-bit history of a NAck64History as a 13-byte message: a
 * header byte, an int id and a long history (1 + 4 + 8). Its header flags are the same as
 * AckPacket's.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import com.smartfoxserver.bitswarm.rdp.Buffers;

import java.nio.ByteBuffer;

public class NAck64Packet
{
	public static int RDP_ACK_SIZE = 13; // header + int id + long history (1+4+8)
	
	private PacketHeader header = new PacketHeader(true, true, true, false, false); // Ack + Rel + Ord
	
	private int seqId;
	private long history;
	
	public NAck64Packet(NAck64History nHist) // nHist = Neg. Ack History
	{
		this(nHist.getLastReceived(), nHist.get());
	}
	
	public NAck64Packet(int seqNum, long history)
	{
		this.seqId = seqNum;
		this.history = history;
	}
	
	public PacketHeader getHeader()
	{
		return header;
	}
	
	public static NAck64Packet decode(ByteBuffer bb)
	{
		// Java evaluates arguments left to right, so the id is read before the history, matching
		// encode. The header byte must already be consumed.
		return new NAck64Packet(bb.getInt(), bb.getLong());
	}
	
	public int getSeqId()
	{
		return seqId;
	}
	
	public long getHistoy()
	{
		return history;
	}
	
	public byte[] encode()
	{
		ByteBuffer bb = Buffers.allocate(RDP_ACK_SIZE);
		
		header.encode(bb);
		bb.putInt(seqId);
		bb.putLong(history);
		
		return Buffers.array(bb);
	}
	
	@Override
	public String toString()
	{
		return String.format("{ Seq: %d, Hist: %s }", seqId, NAck64History.toBits(history));
	}
}
