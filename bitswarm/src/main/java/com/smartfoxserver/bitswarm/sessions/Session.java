/*
 * The default session. It has a random hash id, an outgoing queue capped at 200 packets,
 * concurrent system properties and a freeze clock. freeze, unfreeze and isReconnectionTimeExpired
 * use that clock to decide when a lost session can no longer be resumed.
 */
package com.smartfoxserver.bitswarm.sessions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements ISession
{
	private static final int PACKET_QUEUE_SIZE = 200;

	private final String hashId;
	private final SessionType type;
	private final IPacketQueue packetQueue;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<>();

	/**
	 * Volatile, so a value set on one thread is seen by the expiry check running on another.
	 */
	private volatile int reconnectionSeconds;
	// 0 while the session is not frozen
	private volatile long freezeTime;

	public Session(SessionType type)
	{
		this.type = type;
		// 32 hex characters
		this.hashId = UUID.randomUUID().toString().replace("-", "");
		this.packetQueue = new PacketQueue(PACKET_QUEUE_SIZE);
	}

	public String getHashId()
	{
		return hashId;
	}

	public SessionType getType()
	{
		return type;
	}

	public IPacketQueue getPacketQueue()
	{
		return packetQueue;
	}

	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}

	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}

	public int getReconnectionSeconds()
	{
		return reconnectionSeconds;
	}

	public void setReconnectionSeconds(int seconds)
	{
		reconnectionSeconds = seconds;
	}

	public void freeze()
	{
		freezeTime = System.currentTimeMillis();
	}

	public void unfreeze()
	{
		freezeTime = 0;
	}

	public boolean isReconnectionTimeExpired()
	{
		// An unfrozen session never expires. Worked example: with 30 seconds, a session frozen at
		// 1000 ms has expired at 31001 ms but not at 31000. The 1000L widens the product to long,
		// so a large seconds value does not overflow int.
		return freezeTime > 0 && System.currentTimeMillis() - freezeTime > reconnectionSeconds * 1000L;
	}

	@Override
	public String toString()
	{
		return String.format("{ Session: %s, Type: %s }", hashId, type);
	}
}
