/*
 * Holds packets first in, first out, up to a maximum that can be changed, with an optional policy
 * run before each add. peek, put and take synchronize on the deque itself. The size checks read it
 * without that monitor. The ReentrantLock is only handed out through getLock and is never taken
 * inside this class. put checks fullness first, then runs the policy, then appends at the tail,
 * and take removes from the head.
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PacketQueue implements IPacketQueue
{
	private final Deque<IPacket> queue = new ArrayDeque<>();
	private final Lock qLock;
	/**
	 * This field is not final, so setMaxSize can lower it below the current size; the packets
	 * stay, and isFull then reports true.
	 */
	private int maxSize;
	private IPacketQueuePolicy packetQueuePolicy;

	public PacketQueue(int maxSize)
	{
		this.maxSize = maxSize;
		qLock = new ReentrantLock();
	}

	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#getSize()
	 */
	public int getSize()
	{
		return queue.size();
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#getMaxSize()
	 */
	public int getMaxSize()
	{
		return maxSize;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#getLock()
	 */
	public Lock getLock()
	{
		return qLock;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#getPacketQueuePolicy()
	 */
	public IPacketQueuePolicy getPacketQueuePolicy()
	{
		return packetQueuePolicy;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#isEmpty()
	 */
	public boolean isEmpty()
	{
		if (queue.size() == 0)
			return true;

		return false;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#isFull()
	 */
	public boolean isFull()
	{
		// The check uses >=, so a size equal to the maximum counts as full; with a maximum of 0,
		// every put throws.
		if (queue.size() >= maxSize)
			return true;

		return false;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#getPercentageUsed()
	 */
	public float getPercentageUsed()
	{
		// This guards against dividing by zero. Example: 30 packets with a maximum of 120 gives
		// 3000 / 120 = 25.0.
		if (maxSize == 0)
			return 0;

		return (float)(queue.size() * 100) / maxSize;
	}

	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#peek()
	 */
	public IPacket peek()
	{
		IPacket packet = null;

		synchronized(queue)
		{
			// Returns the head without removing it, or null when the deque is empty.
			packet = queue.peek();
		}

		return packet;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#put(com.smartfoxserver.bitswarm.data.IPacket)
	 */
	public void put(IPacket packet) throws MessageQueueFullException
	{
		// Fullness is checked before the policy runs, so on a full queue the policy is never
		// called and the packet is refused.
		if (isFull())
			throw new MessageQueueFullException();

		// The policy receives this queue and the new packet; if it throws, the packet is not
		// added.
		if (packetQueuePolicy != null)
			packetQueuePolicy.applyPolicy(this, packet);

		synchronized(queue)
		{
			queue.addLast(packet);
		}
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#setMaxSize(int)
	 */
	public void setMaxSize(int size)
	{
		maxSize = size;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#setPacketQueuePolicy(com.smartfoxserver.bitswarm.sessions.IPacketQueuePolicy)
	 */
	public void setPacketQueuePolicy(IPacketQueuePolicy packetQueuePolicy)
	{
		this.packetQueuePolicy = packetQueuePolicy;
	}


	/**
	 * @see com.smartfoxserver.bitswarm.sessions.IPacketQueue#take()
	 */
	public IPacket take()
	{
		IPacket packet = null;

		synchronized(queue)
		{
			// Unlike peek, removeFirst throws NoSuchElementException when the deque is empty.
			packet = queue.removeFirst();
		}

		return packet;
	}
}
