/*
 * Singleton that measures packet delays. addPacket stamps the current time under a port-and-id
 * key, getTime removes that stamp and returns the elapsed milliseconds, and positive delays feed a
 * running average that getAvg reads.
 */
package com.smartfoxserver.bitswarm.util.debug;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class UDPMonitor
{
	private final ConcurrentMap<String, Long> packets;

	private static UDPMonitor _instance = new UDPMonitor();
	
	private int packetCount = 0;
	private double totalDelay = 0;

	private UDPMonitor()
	{
		packets = new ConcurrentHashMap<>();
	}
	
	public static UDPMonitor instance()
	{
		return _instance;
	}
	
	public void addPacket(int port, long id)
	{
		// Port 9933 and id 42 give the key "9933_42". Adding the same pair again overwrites the
		// earlier timestamp.
		packets.put(port + "_" + id, System.currentTimeMillis());
	}
	
	public long getTime(int port, long id)
	{
		// A result of -1 means no stamp was found. A zero delay is returned but is left out of the
		// average.
		long res = -1;
		Long addTime = packets.remove(port + "_" + id);
		
		if (addTime != null)
		{
			res = System.currentTimeMillis() - addTime;
		}
		
		if (res > 0)
		{
			synchronized (this)
			{
				// A running sum of delays; getAvg divides it by packetCount.
				totalDelay += res;
				packetCount++;
			}
		}
		
		return res;
	}
	
	public synchronized double getAvg()
	{
		if (packetCount < 1) return 0;
		
		return totalDelay / packetCount;
	}
	
	/**
	 * Stamps that getTime never claims stay in the map and count here.
	 */
	public int getCacheSize()
	{
		return packets.size();
	}
}
