/*
 * The only priority level, and the default of every Packet.
 */
package com.smartfoxserver.bitswarm.data;

public enum MessagePriority
{
	NORMAL
}
