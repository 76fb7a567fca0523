/*
 * Implements the transport. Incoming datagrams are decoded by header and routed to a raw,
 * unreliable or reliable channel, while outgoing data gets header flags from its mode and goes to
 * the matching channel. Channels return encoded bytes through the outgoing callback and decoded
 * payloads through the incoming callback; the user must set both before traffic flows. Ping and
 * pong packets skip the channels: a pong adds a sample to a small round-trip window guarded by
 * rttLock, and a ping is answered at once. init() must run before any send or receive, because it
 * creates the channels.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.PingPacket;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RDPTransport implements ITransport
{
    /**
     * Size bound for the UDP RTT window; see handlePingPacket for how it is trimmed.
     */
    public static final int MAX_RTT_AVG_VALUES = 10;

    // --------------------------------
    // Statistics
    // --------------------------------
    protected static final Stats stats = new Stats();

    // --------------------------------
    // Global fields
    // --------------------------------

    protected final Logger log;
    /**
     * Shared with every channel through getCfg(); it supplies the thread pool, the reliable
     * implementation choice, the MTU and the buffer limits.
     */
    protected final TransportConfig cfg;

    /**
     * These three fields stay null until init(), so any send, receive, destroy or RTT query that
     * reaches a channel before then throws NullPointerException.
     */
    protected BaseChannel reliableChannel;
    protected BaseChannel unreliableChannel;
    protected BaseChannel rawChannel;
    
    /**
     * Most recent UDP round-trip times in milliseconds, newest first; read and written only while
     * rttLock is held.
     */
    private final LinkedList<Long> lastRTTValues;
    private final Lock rttLock;
    /**
     * Millisecond timestamp of the last ping sent; zero means none yet, and handlePingPacket then
     * skips the RTT calculation.
     */
    private long lastPingSendTime = 0;

    // --------------------------------
    // Callback handlers (must be replaced by the user of the transport)
    // --------------------------------
    protected TxpCallback incomingDataAvailable = (data, sender, mode) -> { throw new IllegalStateException("Must be implemented"); };
    /**
     * The default data handlers throw, so any payload or pong that reaches them before
     * setIncomingDataHandler/setOutgoingDataHandler raises IllegalStateException.
     */
    protected TxpCallback outgoingDataAvailable = (data, sender, mode) -> { throw new IllegalStateException("Must be implemented"); };
    protected PingCallback incomingPingCallback = endPoint -> {}; // By default the ping callback is sink, no need to be implemented
    /**
     * Returned by getReliableErrorCallback; it defaults to a no-op, so setting it is optional.
     */
    protected Runnable disconnectionCallback = () -> {};

    public static final String VERSION = "1.0.40";

    protected ExecutorService threadPool;
    
    // ----------------------------------------------------------------------------------------------------------------------------------

    public RDPTransport(TransportConfig cfg)
    {
    	// The constructor only stores configuration and builds the RTT state; the channels come
    	// from init().
    	this.cfg = cfg;
        log = LoggerFactory.getLogger(getClass());
        lastRTTValues = new LinkedList<>();
        rttLock = new ReentrantLock();
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void init()
    {
    	// Channels get their executor through getThreadPool(), which reads cfg.threadPool, so
    	// init() refuses to build them without a pool.
    	if(cfg.threadPool == null)
    	{
    		throw new IllegalStateException("A thread pool must be provided");
    	}	
    	
    	// cfg.reliableImpl picks the reliable channel class; see initReliableChannel.
    	reliableChannel = initReliableChannel(cfg.reliableImpl);
        
        unreliableChannel = new UnreliableChannel(this);
        rawChannel = new RawChannel(this);
    }
    
    @Override
    public void destroy()
    {
        // Requires init() to have run, since all three channel fields are dereferenced.
        reliableChannel.destroy();
        unreliableChannel.destroy();
        rawChannel.destroy();
    }
    
    // ----------------------------------------------------------------------------------------------------------------------------------

    
    @Override
    public void dataReceived(byte[] bytes, EndPoint sender)
    {
		// The same buffer goes on after header decoding, so ping decoding and the channels keep
		// reading from where PacketHeader.decode stopped.
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		PacketHeader header = PacketHeader.decode(bb);
		UDPData udpData = new UDPData(header, bb, sender);
		
		// Special case for ping / pong packets
		if (header.isPing())
		{
		    // Pings and pongs go straight to handlePingPacket; this method adds nothing to the
		    // incoming stats for them.
		    PingPacket packet = PingPacket.decode(bb);
		    handlePingPacket(packet, sender);
		    return;
		}
		
		BaseChannel channel;
		
		// The raw flag takes precedence over the reliable flag: a header marked both raw and
		// reliable goes to the raw channel.
		if(header.isRaw())
		    channel = rawChannel;
		else
		    channel = header.isRealiable() ? reliableChannel : unreliableChannel;
		
		channel.dataReceived(udpData);
    }
    
    @Override
	public void sendData(byte[] data, TxpMode mode, EndPoint dest)
    {
		// Header setup
		boolean isReliable = mode == TxpMode.RELIABLE_ORDERED;
		// The mode maps to flags: RELIABLE_ORDERED sets reliable and ordered, UNRELIABLE_ORDERED
		// sets only ordered, and RAW_UDP sets neither.
		boolean isOrdered = (mode == TxpMode.RELIABLE_ORDERED) || (mode == TxpMode.UNRELIABLE_ORDERED);
		
		PacketHeader header = new PacketHeader(isReliable, isOrdered, false, false, false);
		
		RDPacket packet = new RDPacket(header, data);
		packet.setEndPoint(dest);
	
		// Deliver the UDP packet on the proper channel
		getChannel(mode).sendData(packet);
    }
    
    
    @Override
    public TxpCallback getIncomingDataHandler()
    {
    	return incomingDataAvailable;
    }
    

    @Override
    public TxpCallback getOutgoingDataHandler()
    {
    	return outgoingDataAvailable;
    }
    
    @Override
    public TransportConfig getCfg()
    {
    	return cfg;
    }
    
    @Override
    public void setIncomingDataHandler(TxpCallback handler)
    {
    	// Channels look up this handler each time they deliver a decoded payload, so a replacement
    	// applies to the next delivery.
    	incomingDataAvailable = handler;
    }
    
    @Override
    public void setOutgoingDataHandler(TxpCallback handler)
    {
    	outgoingDataAvailable = handler;
    }
    
    @Override
    public PingCallback getIncomingPingCallback()
    {
    	return incomingPingCallback;
    }
    
    @Override
    public void setIncomingPingCallback(PingCallback handler)
    {
    	incomingPingCallback = handler;
    }
    
    @Override
    public Runnable getReliableErrorCallback()
    {
    	return disconnectionCallback;
    }
    
    @Override
    public void setReliableErrorCallback(Runnable handler)
    {
    	disconnectionCallback = handler;
    }
    
    @Override
    public void sendPing(EndPoint dest)
    {
    	// Pings skip the channels, so this method updates the outgoing stats itself and passes the
    	// encoded bytes to the outgoing handler as RAW_UDP.
    	byte[] bytes = PingPacket.getEncodedPing();
    	
    	// Add to the transport outgoing stats
    	addOutBytes(bytes.length);
    	addOutPacket();
    	
    	outgoingDataAvailable.handle(bytes, dest, TxpMode.RAW_UDP);
    	// The send time is recorded after the hand-off, and the next pong measures its RTT from
    	// it; a second ping sent before that pong moves this timestamp forward.
    	lastPingSendTime = System.currentTimeMillis();
    }
    
    @Override
    public long getLastPingSendTime()
    {
    	return lastPingSendTime;
    }
    
    
	// ----------------------------------------------------------------------------------------------------------------------------------
    
    public Channel getChannel(TxpMode mode)
    {
    	BaseChannel channel;
    	
    	// Only three modes are routed; any other value throws UnsupportedOperationException, and
    	// before init() the chosen field is still null.
    	switch(mode)
    	{
    		case RAW_UDP:
    			channel = rawChannel;
    			break;
    			
    		case UNRELIABLE_ORDERED:
    			channel = unreliableChannel;
    			break;
    			
    		case RELIABLE_ORDERED:
    			channel = reliableChannel;
    			break;
    			
			default:
			    throw new UnsupportedOperationException("Unknow channel type, mode: " + mode);
    	}
    	
    	return channel;
    }

    
    // ----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getAverageRTT()
    {
    	// If the reliable channel provides the RTT we use both reliable and unreliable info to generate an avg.
    	if(reliableChannel.providesRTT())
    	{
    		// Both averages use -1 for no data. For example, reliable 80 and unreliable 40 give
    		// (80+40)/2 = 60; reliable -1 and unreliable 40 give 40; both -1 give -1.
    		int rRTT = getAverageReliableRTT();
    		int uRTT = getAverageUnreliableRTT();
    		
    		// Same importance to both rel/unrel RTT 
    		if(rRTT > -1 && uRTT > -1)
    		    return ((rRTT + uRTT) / 2);
    		
    		if(rRTT > -1) 
    		    return rRTT;
    		
    		return uRTT;
    	}
    	
    	// Otherwise we use the statistics of the unreliable channel which measures the UDP ping (if any)
    	return getAverageUnreliableRTT();
    }
    

    @Override
    public int getAverageReliableRTT()
    {
    	// If the reliable channel provides RTT info return it
    	if(reliableChannel.providesRTT())
    	{
    		// The cast holds because initReliableChannel only ever creates BaseReliableChannel
    		// subclasses.
    		return (int)((BaseReliableChannel)reliableChannel).getCurrentRTT();
    	}
    	
    	// Otherwise we return the UDP RTT if any info as found
    	return getAverageUnreliableRTT();
    }
    
    
    @Override
    public int getAverageUnreliableRTT()
    {
        try
        {
            rttLock.lock();
            
            // -1 means no pong has been measured yet; getAverageRTT treats it as missing data.
            if (lastRTTValues.size() == 0)
            {
        	return -1;
            }

            long totRTT = 0;
            
            for (Long value : lastRTTValues)
            {
        	totRTT += value;
            }

            // Truncating integer mean: samples of 30, 40 and 45 ms sum to 115, and 115/3 gives 38.
            return (int) (totRTT / lastRTTValues.size());
        }
        finally
        {
            rttLock.unlock();
        }
    }
    
    
    // ----------------------------------------------------------------------------------------------------------------------------------

    
    public static long getInPacketCount()
    {
    	return stats.totPacketsIn.get();
    }
    
    /**
     * Returns the current amount of UDP packets sent
     */
    public static long getOutPacketCount()
    {
    	return stats.totPacketsOut.get();
    }

    /**
     * Returns the current amount of bytes received
     */
    public static long getInBytes()
    {
    	return stats.totBytesIn.get();
    }
    
    /**
     * Returns the current amount of bytes sent (RDP)
     */
    public static long getOutBytes()
    {
    	return stats.totBytesOut.get();
    }
    
    /**
     * Returns the amount of packets that were re-transmitted
     */
    public static long getRtxCount()
    {
    	return stats.rtxCount.get();
    }
    
    /**
     * Returns the percentage of retransmitted packets
     */
    public static long getRtxPercent()
    {
    	// Truncated integer percentage of rtx count over packets sent. For example, 7 of 200 gives
    	// 700/200 = 3, and zero packets sent returns 0 instead of dividing by zero.
    	long totOut = stats.totPacketsOut.get();
    	
    	if(totOut == 0) return 0;
    	
    	return stats.rtxCount.get() * 100 / totOut;
    }
    
    
    // ----------------------------------------------------------------------------------------------------------------------------------

    
  
	@Override
	public void addInBytes(long inBytes)
	{
		// stats is static, so these counters are totals shared by every RDPTransport instance, not
		// per connection.
		stats.totBytesIn.addAndGet(inBytes);
	}
	
	@Override
	public void addOutBytes(long outBytes)
	{
		stats.totBytesOut.addAndGet(outBytes);
	}
	
	@Override
	public void addInPacket()
	{
		stats.totPacketsIn.incrementAndGet();
	}
	
	@Override
	public void addOutPacket()
	{
		stats.totPacketsOut.incrementAndGet();
	}
	
	@Override
	public void addRtx()
	{
		stats.rtxCount.incrementAndGet();
	}
	

    @Override
    public String version()
    {
    	return VERSION;
    }

    
    // ----------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * Ping packets are used to establish the RTT of the UDP connection.
     * @param packet
     * @param sender
     */
    private void handlePingPacket(PingPacket packet, EndPoint sender)    
    {
	// For a pong, RTT is now minus lastPingSendTime, e.g. a ping at 1000 ms and a pong at 1045
	// give 45. If no ping has been sent yet, the pong only seeds lastPingSendTime.
	long now = System.currentTimeMillis();
	
	// This is a PONG in response to our PING
	if(!packet.isPing())
	{
	    // The RTT can be calculated only if the connection has already sent a ping earlier
	    if (lastPingSendTime > 0)
	    {
	        // RT trip in milliseconds
	        long rTripMs = now - lastPingSendTime;
	        
	        try
	        {
	            rttLock.lock();
	            
	            // Push the newest UDP RTT value
	            lastRTTValues.addFirst(rTripMs);
	            
		        // The oldest sample is dropped once the list reaches MAX_RTT_AVG_VALUES after an
		        // insert; with nine samples stored, a tenth is added and the last removed, leaving
		        // nine.
		        if (lastRTTValues.size() >= MAX_RTT_AVG_VALUES)
		            lastRTTValues.removeLast();
	        }
	        finally
	        {
	            rttLock.unlock();
	        }
	    }
	    else
	        lastPingSendTime = now; 
	}
	// This is a PING, we respond with a PONG
	else
	{
	    // The pong goes out before the user callback runs, so the reply does not wait on the
	    // handler.
	    sendPong(sender);
	    
	    // Inform the handler that we received a PING
	    incomingPingCallback.handle(sender);
	}
    }
    
    
    private void sendPong(EndPoint dest)
    {
    	// Same as sendPing, except that lastPingSendTime is left alone, because a pong serves the
    	// peer's measurement, not this side's.
    	byte[] bytes = PingPacket.getEncodedPong();
    	
    	// Add to the transport outgoing stats
    	addOutBytes(bytes.length);
    	addOutPacket();
    	
    	outgoingDataAvailable.handle(bytes, dest, TxpMode.RAW_UDP);
    }

    
    /**
     * Maps cfg.reliableImpl to a channel class: ACK_PASSIVE gives ReliableChannelV2, NACK_PASSIVE
     * gives ReliableChannelV3, and any other value gives ReliableChannel.
     */
    private BaseChannel initReliableChannel(int val)
    {
    	BaseReliableChannel chan;
    			
		switch(val)
		{
			case TransportConfig.ReliableImpl.ACK_PASSIVE:
				chan = new ReliableChannelV2(this);
				break;
				
			case TransportConfig.ReliableImpl.NACK_PASSIVE:
				chan = new ReliableChannelV3(this);
				break;

			default:
				chan = new ReliableChannel(this);
		}
		
		return chan;
    }
    
    
    // ----------------------------------------------------------------------------------------------------------------------------------
    
    
    private static class Stats
    {
    	/**
    	 * Atomic counters, so callers on different threads can update them without taking a lock.
    	 */
    	AtomicLong totBytesIn;
    	AtomicLong totBytesOut;
    	AtomicLong totPacketsIn;
    	AtomicLong totPacketsOut;
    	AtomicLong rtxCount;
    	
    	public Stats()
    	{
    		totBytesIn = new AtomicLong(0);
    		totBytesOut = new AtomicLong(0);
    		totPacketsIn = new AtomicLong(0);
    		totPacketsOut = new AtomicLong(0);
    		rtxCount = new AtomicLong(0);
    	}
    	
    }
}
