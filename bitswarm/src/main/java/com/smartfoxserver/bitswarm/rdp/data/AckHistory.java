/*
 * Expands an acknowledgement into a list of acked ids. The acknowledgement is the latest acked id
 * plus a 32-bit field in which bit n stands for id lastAckId - n - 1. bitFieldFromList builds such
 * a field from a list of flags.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.util.ArrayList;
import java.util.List;

public class AckHistory
{
	public static final int BIT_SIZE = 32;
	
	private final List<Integer> ackedIds;
	private final int lastAckId;
	private final int ackHist;
	
	public AckHistory(int lastAckId, int ackHist) 
	{
		this.ackedIds = new ArrayList<>(BIT_SIZE);
		this.lastAckId = lastAckId;
		this.ackHist = ackHist;
		
		processHistory();
	}
	
	public static int bitFieldFromList(List<Boolean> bools)
	{
		int bfValue = 0;
		// Flags after the 32nd are ignored.
		int size = (bools.size() <= BIT_SIZE) ? bools.size() : BIT_SIZE;
		
		for (int i = 0; i < size; i++)
		{
			if (bools.get(i))
				bfValue += (1 << i); // m[0] = 2^0 = 1; m[1] = 2^1 = 2; m[6] = 2^6 = 64; 
		}
		
		return bfValue;
	}
	
	public static AckHistory newHistory(int lastPacketId, List<Boolean> bools)
	{
		return new AckHistory(lastPacketId, AckHistory.bitFieldFromList(bools));
	}
	
	private void processHistory()
	{
		// The last id comes first, followed by the older acked ids in descending order.
		ackedIds.add(lastAckId);
		
		// Example: lastAckId 10 with ackHist 6 gives [10, 8, 7].
		for (int pos = 0; pos < BIT_SIZE; pos++)
		{
			int ackId = lastAckId - pos - 1; 		// At pos = 0 we're looking at previous packet. At pos = 31 we're looking at 32nd previous packet.
			
			// With lastAckId 2, only ids 1 and 0 are tested before the loop stops.
			if (ackId < 0)							// Not showing negative sequence numbers
				break;
			
			int bitTest = (ackHist >> pos) & 1; 	// ex. (6 = 0110)  at pos 0 tests (6 >> 0 = 0110) & 1 ==> 0
													// 						    pos 1 tests (6 >> 1 = 0011) & 1 ==> 1 (ackId = lastAckId - 1 - 1)
													// 						    pos 2 tests (6 >> 2 = 0001) & 1 ==> 1 (ackId = lastAckId - 2 - 1)
			if (bitTest == 1)
			{
				ackedIds.add(ackId);
			}
		}
	}
	
	public List<Integer> acked()
	{
		return ackedIds;
	}
	
	@Override
	public String toString()
	{
		return String.format("{ LastId: %d, Hist: %s (%s) }", lastAckId, Integer.toHexString(ackHist), formatBinString(ackHist));
	}
	
	private static final String zeroPadding = "00000000000000000000000000000000";
	private String formatBinString(int value)
	{
		String binStr = Integer.toBinaryString(value);
		// Left-pads to exactly 32 characters; for example, 6 becomes 29 zeros followed by 110.
		binStr = zeroPadding.substring(0, BIT_SIZE - binStr.length()) + binStr;
		return binStr;
	}
}
