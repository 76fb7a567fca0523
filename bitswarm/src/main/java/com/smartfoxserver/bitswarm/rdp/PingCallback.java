/*
 * Callback that is told which endpoint sent an incoming ping.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

public interface PingCallback
{
	void handle(EndPoint endPoint);
}
