/*
 * Read-only accessors for a reliable channel's buffer sizes, textual buffer dumps, unacknowledged
 * sequence ids and current round-trip time.
 */
package com.smartfoxserver.bitswarm.rdp;

import java.util.Collection;
import java.util.List;

public interface ReliableInternals
{
    int getPacketBufferSize();

    int getFragBufferSize();

    List<String> getBufferDump();

    List<String> getFragBufferDump();

    List<String> getUnAckedDump();

    Collection<Integer> getUnAckedIds();

    long getCurrentRTT();
}
