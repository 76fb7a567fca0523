/*
 * Tracks one sent reliable packet until it is acknowledged. The stamp marks the last send,
 * isExpired compares the elapsed time with the current retransmission timeout, and
 * retryOneMoreTime records a resend and grows that timeout by exponential backoff. A class-wide
 * counter adds up the resends of every instance.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;

public class UnAcked
{
    /**
     * Incremented by each retryOneMoreTime call on any instance; nothing in this class resets it.
     */
    private static long totPacketRtxCount = 0L;
    
    private final RDPacket packet;
    /**
     * Milliseconds of the last send; volatile so another thread reads the latest stamp.
     */
    private volatile long tStamp;
    /**
     * Fixed at the first send; retries move tStamp but not this.
     */
    private final long creationTime;
    private int rtxTimeout;
    private int rtxCount;
    
    private final float backoffMultiplier;
    private int maxBackoffMillis = 0;
    
    public UnAcked(RDPacket packet, long tStamp, int rtxTimeout, float backoffMultiplier, int maxBackoffMillis)
    {
        this.creationTime = tStamp;
        this.rtxTimeout = rtxTimeout;
        this.backoffMultiplier = backoffMultiplier;
        this.maxBackoffMillis = maxBackoffMillis;
        this.tStamp = tStamp;
        this.packet = packet;
        this.rtxCount = 0;
    }
    
    public UnAcked(RDPacket packet, int rtxTimeout, float backoffMultiplier, int maxBackoffMillis)
    {
        this(packet, System.currentTimeMillis(), rtxTimeout, backoffMultiplier, maxBackoffMillis);
    }
    
    public RDPacket getPacket()
    {
        return packet;
    }
    
    public long getTimeStamp()
    {
        return tStamp;
    }
    
    public boolean isExpired()
    {
        // Example: stamp 1000 and timeout 200 count as expired from time 1200 on.
        if (System.currentTimeMillis() - tStamp >= rtxTimeout)
            return true;
        else
            return false;
    }
    
    public int getRtxCount()
    {
        return rtxCount;
    }
    
    public int getRtxTimeout()
    {
        return rtxTimeout;
    }
    
    public void setTimeStamp(long value)
    {
        tStamp = value;
    }
    
    public long getCreationTime()
    {
        return creationTime;
    }
    
    public void retryOneMoreTime()
    {
        rtxCount++;
        // Restarting the clock makes the next expiry check count from this resend, against the
        // enlarged timeout.
        tStamp = System.currentTimeMillis();
        rtxTimeout = applyExpBackoff(rtxTimeout);
        
        totPacketRtxCount++;
    }

    
    /*
     * Calculates the next retransmission timeout according to the Exponential Backoff Algorithm
     */
    private int applyExpBackoff(int currValue)
    {
        // A zero multiplier keeps the timeout fixed, and a timeout already at the cap stays there.
        if (backoffMultiplier == 0 || currValue == maxBackoffMillis)
            return currValue;
        
        // Example: 200 ms with multiplier 0.5 gives 200 + 100 = 300; with a 250 ms cap the result
        // is 250.
        int newValue = currValue + (int)(currValue * backoffMultiplier);
        
        if (newValue <= maxBackoffMillis)
            return newValue;
        else
            return maxBackoffMillis;
    }
    
    /*
     * This never gets reset - it represents the total retransmissions occurred since RDP started working.
     */
    public static long getTotPacketRtxCount()
    {
        return totPacketRtxCount;
    }

    @Override
    public String toString()
    {
        // isExpired reads the current clock, so the printed state can change between calls.
        return String.format(
                "(id: %s, next rtx: %dms, exp: %s, size: %d)", 
                getPacket().getSeqId(), 
                rtxTimeout, 
                isExpired(),
                getPacket().getDataSize());
    }
}
