package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;

/**
 * Sees each packet before the queue adds it, and may reject it by throwing; the engine's caller
 * hands in the implementation.
 */
public interface IPacketQueuePolicy
{
	/**
	 * Throwing MessageQueueFullException keeps the packet out of the queue.
	 */
	void applyPolicy(IPacketQueue queue, IPacket packet) throws MessageQueueFullException;
}
