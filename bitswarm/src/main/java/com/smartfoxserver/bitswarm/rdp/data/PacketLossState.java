package com.smartfoxserver.bitswarm.rdp.data;

public enum PacketLossState
{
	UNKNOWN,
	NONE,
	
	MINIMAL,
	MODERATE,
	HIGH,
	SEVERE;
	
	public static PacketLossState get(long value)
	{
		PacketLossState result = UNKNOWN;
		
		// 0 maps to NONE, 1..9 to MINIMAL, 10..39 to MODERATE, 40..69 to HIGH and 70 or more to
		// SEVERE. A negative value stays UNKNOWN.
		if (value == 0)
			result = NONE;
		else if (value > 0 && value < 10)
			result = MINIMAL;
		else if (value >= 10 && value < 40)
			result = MODERATE;
		else if (value >= 40 && value < 70)
			result = HIGH;
		else if (value >= 70)
			result = SEVERE;
		
		return result;
	}
}
