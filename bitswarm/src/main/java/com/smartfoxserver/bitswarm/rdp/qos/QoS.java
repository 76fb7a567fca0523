package com.smartfoxserver.bitswarm.rdp.qos;

import com.smartfoxserver.bitswarm.rdp.TransportConfig;

/**
 * Named TransportConfig presets, selected by the "preset" key of the config file.
 */
public enum QoS
{
	FAST_DELIVERY;

	/**
	 * Returns a new config for this preset.
	 */
	public TransportConfig getCfg()
	{
		// Each call builds a fresh config, so one caller's changes never reach another's.
		return new FastDelivery();
	}
}
