/*
 * Reads and writes unsigned 16-bit values in whatever byte order is set on the buffer.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Bytes
{
	public static char getUInt16(ByteBuffer bb)
	{
		int hi, lo, res;
		
		boolean bigEnd = bb.order() == ByteOrder.BIG_ENDIAN;
		
		if (bigEnd)
		{
    		// Masking with 0xFF stops sign extension; big-endian bytes 0x01, 0xFF give 0x01FF =
    		// 511.
    		hi = bb.get() & 0xFF;
    		lo = bb.get() & 0xFF;
		}
		else
		{
    		lo = bb.get() & 0xFF;
    		hi = bb.get() & 0xFF;
		}
		
		res = (hi<<8)+ lo; // shift by sizeof(byte) and add
		
		return (char)res;
	}
	
	/*
	 * A char in Java is 2 bytes
	 */
	public static void writeUInt16(ByteBuffer bb, char value)
	{
		byte hi, lo;
		
		boolean bigEnd = bb.order() == ByteOrder.BIG_ENDIAN;
		
		// Get 2 bytes
		hi = (byte)(value >> 8);
		// The cast to byte keeps only the low 8 bits.
		lo = (byte)((value << 8) >> 8);
		
		if (bigEnd)
		{
			bb.put(hi);
			bb.put(lo);
		}
		else
		{
			bb.put(lo);
			bb.put(hi);
		}
	}
}
