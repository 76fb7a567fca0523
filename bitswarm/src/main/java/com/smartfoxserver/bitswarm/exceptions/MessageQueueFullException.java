/*
 * Checked exception that a packet queue's put, or its policy, throws to refuse a packet.
 */
package com.smartfoxserver.bitswarm.exceptions;

public class MessageQueueFullException extends Exception
{
	private static final long serialVersionUID = 1L;
}
