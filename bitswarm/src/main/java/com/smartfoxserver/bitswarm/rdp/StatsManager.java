/*
 * Converts cumulative traffic totals, read from RDPTransport's static counters, into per-second
 * figures. The constructor schedules monitor on the given executor to run immediately and then
 * every second. Each run stores the difference from the previous totals, and the getters return
 * those differences.
 */
package com.smartfoxserver.bitswarm.rdp;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsManager
{
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Totals from the previous sample. They start at zero, so the first sample reports everything
     * counted so far.
     */
    private volatile long lastBytesIn = 0;
    private volatile long lastBytesOut = 0;

    private volatile long lastPacketsIn = 0;
    private volatile long lastPacketsOut = 0;

    /**
     * Volatile because the scheduler thread writes these deltas while other threads read them
     * through the getters.
     */
    private volatile long currBytesOut = 0;
    private volatile long currBytesIn = 0;

    private volatile long currPacketsIn = 0;
    private volatile long currPacketsOut = 0;

    public StatsManager(ScheduledExecutorService sched)
    {
        sched.scheduleAtFixedRate(this::monitor, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Example: if the inbound total was 10000 at the last run and is 12500 now, currBytesIn
     * becomes 2500 and lastBytesIn becomes 12500.
     */
    private void monitor()
    {
        // Each counter is read once, so traffic counted during a sample falls in the next one
        long bytesIn = RDPTransport.getInBytes();
        long bytesOut = RDPTransport.getOutBytes();
        long packetsIn = RDPTransport.getInPacketCount();
        long packetsOut = RDPTransport.getOutPacketCount();

        // Bytes
        currBytesIn = bytesIn - lastBytesIn;
        lastBytesIn = bytesIn;

        currBytesOut = bytesOut - lastBytesOut;
        lastBytesOut = bytesOut;

        // Packets
        currPacketsIn = packetsIn - lastPacketsIn;
        lastPacketsIn = packetsIn;

        currPacketsOut = packetsOut - lastPacketsOut;
        lastPacketsOut = packetsOut;
    }

    public long getBytesOut()
    {
        return currBytesOut;
    }

    public long getBytesIn()
    {
        return currBytesIn;
    }

    public long getPacketsIn()
    {
        return currPacketsIn;
    }

    public long getPacketsOut()
    {
        return currPacketsOut;
    }
}
