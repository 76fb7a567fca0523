/*
 * Contract for a session's bounded outgoing queue. put refuses a packet by throwing
 * MessageQueueFullException, and the queue also exposes its fill level, a lock and a replaceable
 * policy.
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;

import java.util.concurrent.locks.Lock;

/**
 * A session's outgoing packet queue.
 */
public interface IPacketQueue
{
	IPacket peek();

	IPacket take();

	boolean isEmpty();

	boolean isFull();

	int getSize();

	int getMaxSize();

	void setMaxSize(int size);

	float getPercentageUsed();

	Lock getLock();

	void put(IPacket packet) throws MessageQueueFullException;

	IPacketQueuePolicy getPacketQueuePolicy();

	void setPacketQueuePolicy(IPacketQueuePolicy policy);
}
