/*
 * Carries the latest received id and the 32-bit history of a NAck32History as a 9-byte message: a
 * header byte, an int id and an int history. Its header flags are the same as AckPacket's.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import com.smartfoxserver.bitswarm.rdp.Buffers;

import java.nio.ByteBuffer;

public class NAck32Packet
{
	public static int RDP_ACK_SIZE = 9; // header + int id + int history
	
	private PacketHeader header = new PacketHeader(true, true, true, false, false); // NAck + Rel + Ord
	
	private int seqId; // lastReceived
	private int history; // history
	
	public NAck32Packet(NAck32History nHist) // nHist = Neg. Ack History
	{
		this(nHist.getLastReceived(), nHist.get());
	}
	
	public NAck32Packet(int seqNum, int history)
	{
		this.seqId = seqNum;
		this.history = history;
	}
	
	public PacketHeader getHeader()
	{
		return header;
	}
	
	public static NAck32Packet decode(ByteBuffer bb)
	{
		// Java evaluates arguments left to right, so the id is read before the history, matching
		// encode. The header byte must already be consumed.
		return new NAck32Packet(bb.getInt(), bb.getInt());
	}
	
	public int getSeqId()
	{
		return seqId;
	}
	
	public int getHistoy()
	{
		return history;
	}
	
	public byte[] encode()
	{
		ByteBuffer bb = Buffers.allocate(RDP_ACK_SIZE);
		
		header.encode(bb);
		bb.putInt(seqId);
		bb.putInt(history);
		
		return Buffers.array(bb);
	}
	
	@Override
	public String toString()
	{
		return String.format("{ Seq: %d, Hist: %s }", seqId, NAck32History.toBits(history));
	}
}
