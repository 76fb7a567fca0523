package com.smartfoxserver.bitswarm.rdp.data;

/*
 * A packet rebuilt from its fragments, carrying the number of fragments it was made of.
 */
public class ReassembledRDPacket extends RDPacket
{
	/**
	 * Stays 0 until setFragCount is called.
	 */
	private int fragCount;
	
	public ReassembledRDPacket(PacketHeader ph, int seqId, byte[] data)
	{
		// No frag header, since the rebuilt packet is no longer a fragment.
		super(ph, null, seqId, data);
	}
	
	public int getFragCount()
	{
		return fragCount;
	}
	
	public void setFragCount(int fragCount)
	{
		this.fragCount = fragCount;
	}
}
