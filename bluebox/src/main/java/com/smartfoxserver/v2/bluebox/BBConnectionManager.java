/*
 * Keeps a process-wide registry of BlueBox HTTP clients, keyed by session id. Clients leave it in
 * two ways. A scheduled task removes and terminates any client with no activity for longer than
 * MAX_PING_TIME. A listener on the engine's "sessionLost" event removes the client stored on the
 * lost session. Neither path works until init has run, and SessionFilter.init calls it. The same
 * object also serves as its own traffic statistics counters, fed by addReadPacket and
 * addWrittenPacket.
 */
package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class BBConnectionManager implements IBBConnectionManager, EngineStatsCounters
{
	private static final IBBConnectionManager instance = new BBConnectionManager();
	/**
	 * Idle limit in milliseconds. The disposer checks every 5 seconds and the test is strict, so a
	 * client is dropped between 26 and about 31 seconds after its last activity. The log line then
	 * reports 26 seconds, since 26000/1000 = 26.
	 */
	private static final int MAX_PING_TIME = 26000;
	private static final int DISPOSER_TASK_INTERVAL = 5; // seconds
	
	private BitSwarmEngine bitSwarm;
	private final ConcurrentMap<String, IBBClient> bbConnectionsById;
	private volatile boolean inited;
	
	/**
	 * These four counters are written only inside the synchronized add methods, because += and ++
	 * are not atomic. Volatile lets the unsynchronized getters see the latest values, but a byte
	 * count and a packet count read one after the other may come from different updates.
	 */
	private volatile long readBytes, writtenBytes;
	private volatile long readPackets, writtenPackets;
	
	// Periodic task for disposing stale sessions
	private final class StaleClientDisposerTask implements Runnable
	{
		public void run()
		{
			long now = System.currentTimeMillis();
			
			// A ConcurrentHashMap view is weakly consistent, so removing entries inside this loop
			// does not throw ConcurrentModificationException.
			for (IBBClient client : bbConnectionsById.values())
			{
				// Each client is handled in its own try block, so a failure on one is logged and
				// the sweep goes on with the others.
				try
				{
					if ((client.getLastActivityTime() + MAX_PING_TIME) < now)
					{
						bbConnectionsById.remove(client.getSessionId());
						
						((DefaultSessionManager) bitSwarm.getSessionManager()).terminateSession(client.getSession());
					
						BBLogger.getLogger().info("Disconnecting idle BlueBox client: " + client + ", no ping in the last: " + (MAX_PING_TIME/1000) + " seconds");
					}
				}
				catch (Exception e)
				{
					BBLogger.getLogger().warning("Unexpected problem while removing BlueBox client: " + client + ", " + e);
				}
			}
		}
	}
	
	private final class IdleEventListener implements IEventListener
	{
		public void handleEvent(IEvent event)
		{	
			ISession session = (ISession) event.getParameter("session");
			// Only sessions created by SessionFilter's handshake carry the "bbClient" property;
			// for any other lost session this is null and nothing is removed.
			IBBClient client = (IBBClient) session.getSystemProperty("bbClient");
			
			if (client != null)
			{
				bbConnectionsById.remove(client.getSessionId());
				BBLogger.getLogger().info("Removed client: " + client + ", Remaining: " + bbConnectionsById.keySet());
			}
		}
	}
	
	public static IBBConnectionManager getInstance()
	{
		return instance;
	}
	
	private BBConnectionManager()
	{
		bbConnectionsById = new ConcurrentHashMap<String, IBBClient>();
	}
	
	/**
	 * Registers the listener and starts the disposer with no initial delay, then every
	 * DISPOSER_TASK_INTERVAL seconds; calls made after inited is set do nothing.
	 */
	public void init()
	{
		if (!inited)
		{
			bitSwarm = BitSwarmEngine.getInstance();
			bitSwarm.addEventListener("sessionLost", new IdleEventListener());
			
			// Initialize disconnected sessions Disposer task
			SmartFoxServer.getInstance().getTaskScheduler().scheduleAtFixedRate(new StaleClientDisposerTask(), 0, DISPOSER_TASK_INTERVAL, TimeUnit.SECONDS);
			
			inited = true;
		}
	}
	
	public void addClient(String sessionId, IBBClient client)
	{
		// putIfAbsent checks and inserts in one atomic step: on a duplicate id the existing client
		// stays registered and the new one is rejected with IllegalStateException.
		IBBClient shouldBeNull = bbConnectionsById.putIfAbsent(sessionId, client);
		
		if (shouldBeNull != null)
			throw new IllegalStateException(String.format("A session already exists with this id: %s, Old session: %s", sessionId, shouldBeNull));
	}
	
	public void removeClient(String sessionId)
	{
		bbConnectionsById.remove(sessionId);
	}

	public List<IBBClient> getAllClients()
	{
		// Returns a copy, so callers can iterate or change it without touching the registry.
		return new ArrayList<IBBClient>(bbConnectionsById.values());
	}
	
	public int getClientCount()
	{
		return bbConnectionsById.size();
	}
	
	public IBBClient getClient(String sessionId)
	{
		return bbConnectionsById.get(sessionId);
	}
	
	public EngineStatsCounters getStatsCounters()
	{
		return this;
	}
	
	public long getReadBytes()
	{
		return readBytes;
	}

	public long getWrittenBytes()
	{
		return writtenBytes;
	}

	public long getReadPackets()
	{
		return readPackets;
	}

	public long getWrittenPackets()
	{
		return writtenPackets;
	}

	public synchronized void addReadPacket(int packetSize)
	{
		readBytes += packetSize;
		readPackets++;
	}

	public synchronized void addWrittenPacket(int packetSize)
	{
		writtenBytes += packetSize;
		writtenPackets++;
	}

	public void handleClientDisconnection(IBBClient client)
	{
	}
	
	/**
	 * Removes each listed id; an id that is not present is logged as a warning and skipped, and an
	 * empty list does nothing.
	 */
	public void removeClients(List<String> clients)
	{
		for (String sessionId : clients)
		{
			IBBClient client = this.bbConnectionsById.remove(sessionId);
			
			if (client != null)
				BBLogger.getLogger().info("BBox session closed: " + client);
			else
				BBLogger.getLogger().warning("BBox session not found on close: " + sessionId);
		}
	}
}
