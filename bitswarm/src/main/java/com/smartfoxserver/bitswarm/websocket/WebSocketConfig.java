/*
 * Holds the WebSocket on/off flag, which is false until it is set, and the protocol codec used for
 * WebSocket traffic.
 */
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.io.IProtocolCodec;

/**
 *
 * This is a class for configuration information for WebSocket
 *
 */
public class WebSocketConfig
{
	private boolean isActive = false;
	private IProtocolCodec wsProtoCodec;

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public IProtocolCodec getProtoCodec()
	{
		return wsProtoCodec;
	}

	public void setProtoCodec(IProtocolCodec wsProtoCodec)
	{
		this.wsProtoCodec = wsProtoCodec;
	}
}
