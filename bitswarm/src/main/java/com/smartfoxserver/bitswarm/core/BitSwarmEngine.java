package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.Packet;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;
import com.smartfoxserver.bitswarm.io.IResponse;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine: its sessions, its scheduler, its events and the outgoing path of responses.
 */
public final class BitSwarmEngine
{
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance() as the
	 * only way to reach it.
	 */
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final ISessionManager sessionManager = new DefaultSessionManager();
	// Virtual threads, so the scheduler never keeps the JVM alive
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory());
	/**
	 * Each event name maps to a CopyOnWriteArrayList, so dispatchEvent can iterate while another
	 * thread adds a listener.
	 */
	private final Map<String, List<IEventListener>> listenersByEvent = new ConcurrentHashMap<>();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	private BitSwarmEngine()
	{
	}

	public ISessionManager getSessionManager()
	{
		return sessionManager;
	}

	public ScheduledExecutorService getScheduler()
	{
		return scheduler;
	}

	public void addEventListener(String eventName, IEventListener listener)
	{
		// Adding the same listener twice registers it twice, so it is called twice per event.
		listenersByEvent.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Calls each listener of the event's name, in the order they were added.
	 */
	public void dispatchEvent(IEvent event)
	{
		// A listener that throws stops the ones after it from seeing this event.
		for (IEventListener listener : listenersByEvent.getOrDefault(event.getName(), List.of()))
			listener.handleEvent(event);
	}

	/**
	 * Queues the response as a packet on each recipient's queue; a full queue skips that recipient.
	 */
	public void write(IResponse response)
	{
		// This one packet is shared by every recipient's queue rather than copied per session.
		IPacket packet = new Packet();
		packet.setData(response.getContent());
		packet.setTransportType(response.getTransportType());
		packet.setRecipients(response.getRecipients());

		for (ISession session : response.getRecipients())
		{
			try
			{
				session.getPacketQueue().put(packet);
			}
			catch (MessageQueueFullException e)
			{
				log.warn("Outgoing queue full, packet dropped for: " + session);
			}
		}
	}
}
