package com.smartfoxserver.bitswarm.io;

import java.util.Map;

/**
 * This is the base interface for the messages exchanged between the client and the server.
 * Both request and response extend it while adding relevant fields to the default ones.
 *
 */
public interface IEngineMessage
{
	
	/**
	 * Id and content are untyped Objects; callers cast them to the type their protocol uses.
	 */
	public Object getId();

	public void setId(Object id);

	public Object getContent();

	public void setContent(Object content);

	public Map<String, Object> getAttributes();

	public void setAttributes(Map<String, Object> attributes);

	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);

	public boolean hasAttribute(String name);

}
