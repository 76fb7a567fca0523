package com.smartfoxserver.bitswarm.rdp.data;

/**
 * Tracks the newest received id plus a 64-bit bitmap of which of the 64 preceding ids arrived.
 */
public class NAck64History
{
	public static final int BIT_SIZE = 64;
	public static final int BIT_MIN_POS = 0;
	public static final int BIT_MAX_POS = 63;
	
	// The most recent packet received
	int lastReceived = -1;
	
	// bit 63 = (lastReceived - 1) ... bit 0 = (lastReceived - 64)
	long history = 0;
	
	public int getLastReceived()
	{
		return lastReceived;
	}
	
	public long get()
	{
		return history;
	}
	
	public void update(int newPacketId)
	{
		if (lastReceived == -1)
		{
			// -1 marks an empty history. The first id only sets lastReceived and leaves history at
			// 0.
			lastReceived = newPacketId;
			return;
		}
		
		// Adding a previous packet, 
		if (newPacketId < lastReceived)
		{
			// Older ids more than 64 back are ignored. An id equal to lastReceived matches neither
			// branch and changes nothing.
			int bitPos = lastReceived - newPacketId;
			
			if (bitPos <= BIT_SIZE) // lastReceived - newPacketId - 1(index offset) + 1(discard lastReceived) = bitPos
				setBit(BIT_SIZE - bitPos, true); // newPacket = (lastValue[1000] - 1), lastReceived[1001] - newPacket[1000] = 1, bit(64-1=63) = size(64) - bitPos(1) 
		}
		// Adding a new packet
		else if (newPacketId > lastReceived)
		{
			/* 
			 * Every time a new packet arrives simply shift the history Rightward and set the highest bit (BIT_MAX_POS position)
			 * which is reserved for lastReceived - 1.
			 */
			history >>>= 1;
			// Bit 63 now marks the old lastReceived. The extra shift below moves it to its real
			// distance, e.g. last 10, new 13: bit 63, shifted 2 more to bit 61 = 13 - 3.
			setBit(BIT_MAX_POS, true);
			
			// The gap is computed in int arithmetic before widening to long.
			long shiftPos = (newPacketId - lastReceived - 1);
			
			// Skipped ids shift the history further
			if (shiftPos > 0 && shiftPos <= BIT_MAX_POS)
			{
				history >>>= shiftPos;
			}
			
			// Flush the history, the gap is larger than the history can hold.
			else if (shiftPos > BIT_MAX_POS)
			{
				// Needed because Java masks a long shift count to 6 bits, so a shift of 64 or more
				// would not clear the history.
				history = 0;
			}
			
			lastReceived = newPacketId;
		}
	}
	
	/*
	 * The marker bit (highest in the history) simply specifies that the packet lastReceived - 1 has been received.
	 */
	long setBit(int index, boolean state)
	{
		// Valid positions are 0..63. The 1L literal keeps the shift 64-bit.
		if (index > BIT_MAX_POS || index < BIT_MIN_POS)
			throw new IllegalArgumentException("Invalid bitpos: " + index);
		
		// Enable
		if (state)
			history |= (1L << index);
		
		// Disable
		else
			history &= ~(1L << index);		
		
		return history;
	}
	
	// Inverts the bit at the given index
	long flipBit(int index)
	{ 
		return history ^= (1L << index); // flip the selected bit
	}
	
	// Highest history position that can refer to a valid sequence id
	int limit()
	{ 
		// lastReceived is the last valid Sequence ID so it's used as a 1-based index. 
		// If history size > then the current ID then adjust for 0-based index
		int lim = lastReceived >= BIT_SIZE ? BIT_SIZE : lastReceived;
		// E.g. lastReceived 5 gives 4, 64 or more gives 63, and an empty history (-1) gives -2.
		return lim - 1;
	}
	
	@Override
	public String toString()
	{
		return String.format("%s (last: %d), base10: %d", toBits(history), lastReceived, history);
	}
	
	public String dump()
	{
		String baseRepr = toString();
		int pos = limit();
		String pointer = "";
		
		if (pos > 0)
			pointer = (" ".repeat(pos)) + "^" + pos;
		
		return String.format("LastId: %d\n%s\n%s", lastReceived, baseRepr, pointer);
	}
	
	public static String toBits(long val)
	{
		String repr = Long.toBinaryString(val);
		return repr.length() < BIT_SIZE ? "0".repeat(BIT_SIZE - repr.length()) + repr : repr;
	}
}
