/*
 * A four-byte fragment header: an unsigned 16-bit fragment id followed by a signed short fragment
 * total, both encoded and decoded in that order.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

public class FragHeader
{
	private char fragId;
	private short totFrags;
	
	static public FragHeader decode(ByteBuffer bb)
	{
		char fid = Bytes.getUInt16(bb);
		short totFrags = bb.getShort();
		
		return new FragHeader(fid, totFrags);
	}
	
	public FragHeader(char fragId, short totFrags)
	{
		this.fragId = fragId;
		this.totFrags = totFrags;
	}
	
	public int getId()
	{
		// Widening the char gives ids from 0 to 65535, never negative.
		return fragId;
	}
	
	public short getTotFrags()
	{
		return totFrags;
	}
	
	public void encode(ByteBuffer bb)
	{
		Bytes.writeUInt16(bb, fragId);
		bb.putShort(totFrags);
	}
	
	@Override
	public String toString()
	{
		return String.format("(i:%d, t:%d)", (int)fragId, totFrags);
	}
}
