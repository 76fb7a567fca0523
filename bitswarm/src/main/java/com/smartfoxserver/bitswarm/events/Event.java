/*
 * A named event whose parameters sit in a mutable map; BitSwarmEngine.dispatchEvent routes it to
 * listeners by its name alone.
 */
package com.smartfoxserver.bitswarm.events;

import java.util.HashMap;
import java.util.Map;

/**
 * A named engine event with its parameters.
 */
public class Event implements IEvent
{
	private final String name;
	private final Map<String, Object> params = new HashMap<>();

	public Event(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getParameter(String key)
	{
		// A key that was never set reads as null.
		return params.get(key);
	}

	public void setParameter(String key, Object value)
	{
		params.put(key, value);
	}

	@Override
	public String toString()
	{
		return "{ Event: " + name + ", " + params + " }";
	}
}
