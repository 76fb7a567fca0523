/*
 * Converts between the three UDP transport modes and their TransportType counterparts in both
 * directions.
 */
package com.smartfoxserver.bitswarm.util;

import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.rdp.TxpMode;

public final class TxUtil
{
    private TxUtil()
    {
        // static utility class
    }
    
    public static TransportType getTransportType(TxpMode mode)
    {
        // This switch has no default, so the compiler requires every TxpMode constant to be
        // covered. A null mode throws NullPointerException.
        return switch (mode)
        {
            case RAW_UDP -> TransportType.UDP_RAW;
            case RELIABLE_ORDERED -> TransportType.UDP_RELIABLE;
            case UNRELIABLE_ORDERED -> TransportType.UDP_UNRELIABLE;
        };
    }
    
    public static TxpMode getTxpMode(TransportType txType)
    {
        return switch (txType) {
            case UDP_RAW -> TxpMode.RAW_UDP;
            case UDP_RELIABLE -> TxpMode.RELIABLE_ORDERED;
            case UDP_UNRELIABLE -> TxpMode.UNRELIABLE_ORDERED;
			// Any non-UDP transport lands here, so only the three UDP kinds round-trip through
			// both methods.
			default -> throw new IllegalArgumentException("Unsupported transport in UDP mode " + txType);
        };
    }
}
