package com.smartfoxserver.bitswarm.rdp;

/**
 * Transfer modes for UDP datagram transfer
 *
 */

public enum TxpMode
{
    RAW_UDP,                // raw udp
    /**
     * Older packets are rejected.
     */
    UNRELIABLE_ORDERED,     // Always overwrites last packet, reject older packets
    RELIABLE_ORDERED        // Deliver guaranteed + in order
}
