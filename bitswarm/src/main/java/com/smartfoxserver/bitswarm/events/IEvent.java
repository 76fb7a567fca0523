/*
 * What a listener reads: the event's name and its keyed parameters.
 */
package com.smartfoxserver.bitswarm.events;

public interface IEvent
{
	String getName();

	Object getParameter(String key);
}
