/*
 * Base holder for the id, content and attributes of an engine message. getAttributes returns the
 * live map, so callers who change it change the message.
 */
package com.smartfoxserver.bitswarm.io;

import java.util.HashMap;
import java.util.Map;

/**
 * The id, content and attributes shared by Request and Response.
 */
public abstract class AbstractEngineMessage implements IEngineMessage
{
	private Object id;
	private Object content;
	/**
	 * Each message starts with its own empty HashMap.
	 */
	private Map<String, Object> attributes = new HashMap<>();

	public Object getId()
	{
		return id;
	}

	public void setId(Object id)
	{
		this.id = id;
	}

	public Object getContent()
	{
		return content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes)
	{
		// This replaces the map outright; if it is null, the attribute methods throw
		// NullPointerException.
		this.attributes = attributes;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	public boolean hasAttribute(String name)
	{
		return attributes.containsKey(name);
	}
}
