/*
 * Encodes and decodes a 5-byte acknowledgement: a header byte flagged reliable, ordered and ack,
 * then the acknowledged sequence id as an int.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import com.smartfoxserver.bitswarm.rdp.Buffers;

import java.nio.ByteBuffer;

public class AckPacket
{
	public static int RDP_ACK_SIZE = 5; // header + int id
	
	private PacketHeader header = new PacketHeader(true, true, true, false, false); // Ack + Rel + Ord
	private int seqId;
	
	
	public AckPacket(int seqNum)
	{
		this.seqId = seqNum;
	}
	
	public PacketHeader getHeader()
	{
		return header;
	}
	
	public static AckPacket decode(ByteBuffer bb)
	{
		// Only the id is read here, so the header byte must already be consumed from the buffer.
		int seqNum = bb.getInt();
		return new AckPacket(seqNum);
	}
	
	public int getSeqId()
	{
		return seqId;
	}

	public byte[] encode()
	{
		ByteBuffer bb = Buffers.allocate(RDP_ACK_SIZE);
		
		header.encode(bb);
		bb.putInt(seqId);
		
		return Buffers.array(bb);
	}
	
	@Override
	public String toString()
	{
		return String.format("{ SeqNum: %d }", seqId);
	}
}
