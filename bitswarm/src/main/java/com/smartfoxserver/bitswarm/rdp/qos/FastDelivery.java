package com.smartfoxserver.bitswarm.rdp.qos;

import com.smartfoxserver.bitswarm.rdp.TransportConfig;

/**
 * The default settings, with the buffer expiry computed from the retransmission settings.
 */
public class FastDelivery extends TransportConfig
{
	public FastDelivery()
	{
		// This runs after the TransportConfig constructor, so the settings it reads already hold
		// their values.
		computeRtxBufferTimeout(this);
	}
}
