package com.smartfoxserver.bitswarm.core;

/**
 * Traffic counters: bytes and packets read and written.
 */
public interface EngineStatsCounters
{
	/**
	 * Bytes and packets are counted separately, each as a long total.
	 */
	long getReadBytes();

	long getWrittenBytes();

	long getReadPackets();

	long getWrittenPackets();
}
