/*
 * Lists the four kinds of session a session can be tagged with.
 */
package com.smartfoxserver.bitswarm.sessions;

public enum SessionType
{
	TCP,
	BLUEBOX,
	VOID,
	WEBSOCKET
}
