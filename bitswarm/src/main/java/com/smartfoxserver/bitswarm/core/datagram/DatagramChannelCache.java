package com.smartfoxserver.bitswarm.core.datagram;

import java.nio.channels.DatagramChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores the bound {@link DatagramChannel}s used for receiving UDP packets and sending UDP messages.
 * Each UDP port can be served by multiple {@link DatagramChannel} instances, which are handed out in round-robin order.
 * <p/>
 * The maximum number of UDP channels per port is set at the moment of instantiation. <p/>
 * This class is thread-safe.
 *
 */
public class DatagramChannelCache
{
	/**
	 * Keyed by UDP port; each entry holds that port's channel array and its own round-robin
	 * counter.
	 */
	private final ConcurrentMap<Integer, CachedItem> udpChannelCache = new ConcurrentHashMap<>();
	/**
	 * Upper bound on channels per port.
	 */
	private final int cacheSize; 
	
	public DatagramChannelCache(int cacheSize)
	{
		this.cacheSize = cacheSize;
	}
	
	/* *******************   Cache Methods  ******************* */
	
	
	public void addChannels(int port, DatagramChannel[] channels)
	{
		// Validation
		if (channels.length > cacheSize)
		{
			// Arrays longer than cacheSize are rejected before anything is stored.
			throw new IllegalArgumentException("Inconsistent cache state. Expected size:  " + cacheSize + ", found: " + channels.length);
		}
		
		if (udpChannelCache.containsKey(port))
		{
			// A port can be registered only once; a second call for the same port throws instead
			// of replacing it.
			throw new IllegalStateException("UDP Port " + port  + " is already bound");
		}
		
		// The counter starts at 0, but getChannelForPort increments before reading, so the first
		// channel handed out is index 1.
		CachedItem item = new CachedItem(new AtomicInteger(0), channels);
		udpChannelCache.put(port, item);
	}
	
	
	/**
	 * Finds a {@link DatagramChannel} bound to the provided {@code port} and returns it. If no channel was found for the 
	 * provided {@code port} value, returns {@code null}.
	 * 
	 * @param port the UDP port for which the assigned {@link DatagramChannel} instance is to be found and returned
	 * @return a {@link DatagramChannel} instance, or {@code null} if none is bound to the port
	 */
	public DatagramChannel getChannelForPort(int port)
	{
		CachedItem cachedItem = udpChannelCache.get(port);
		DatagramChannel chan = null;
		
		if (cachedItem != null)
		{
			DatagramChannel[] channels = cachedItem.channels;
			// The index wraps after the port's last channel, e.g. 3 channels yield 1, 2, 0, 1, ...;
			// with 1 channel it is always 0.
			int id = cachedItem.indexer.updateAndGet(value -> value >= (channels.length-1) ? 0 : ++value);
			chan = channels[id];
		}
		
		return chan;
	}
	
	/**
	 * Checks whether the provided {@link DatagramChannel} instance is stored in the cache for the specified UDP port value. 
	 * 
	 * @param port the port number to which the {@link DatagramChannel} instance is bound
	 * @param channel the channel to check 
	 * @return true if the provided channel instance is found within the cache
	 */
	public boolean containsChannel(int port, DatagramChannel channel)
	{
		CachedItem cachedItem = udpChannelCache.get(port);
		
		if (cachedItem != null)
		{
			for (DatagramChannel item : cachedItem.channels)
			{
				// Compared by identity (==), not equals(), so only the exact instance stored
				// matches.
				if (channel == item)
				{
					return true;
				}
			}
		}
		else 
		{
			// An unknown port always yields false.
			return false;
		}
		
		return false;
	}
	
	/* *******************   Helper Classes  ******************* */
	
	/**
	 * A lightweight <code>record</code> to hold the internal cache of channels, with an index used for a round-robin access. 
	 */
	private static record CachedItem(AtomicInteger indexer, DatagramChannel[] channels) {}
}
