/*
 * How a packet travels: TCP or one of three UDP modes.
 */
package com.smartfoxserver.bitswarm.data;

public enum TransportType
{
	TCP,
	UDP_RAW,
	UDP_RELIABLE,
	UDP_UNRELIABLE
}
