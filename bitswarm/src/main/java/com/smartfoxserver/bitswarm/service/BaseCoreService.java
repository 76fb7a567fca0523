package com.smartfoxserver.bitswarm.service;

/**
 * Base of the engine's services.
 */
public abstract class BaseCoreService
{
	/**
	 * These hooks do nothing by default; subclasses override the ones they need.
	 */
	public void init(Object o)
	{
	}

	public void destroy(Object o)
	{
	}

	public String getName()
	{
		// For example, WebSocketService reports "WebSocketService".
		return getClass().getSimpleName();
	}
}
