/*
 * Receives each event that is dispatched under a name it registered for.
 */
package com.smartfoxserver.bitswarm.events;

public interface IEventListener
{
	void handleEvent(IEvent event);
}
