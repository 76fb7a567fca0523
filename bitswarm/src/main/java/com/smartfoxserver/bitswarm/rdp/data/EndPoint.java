/*
 * Pairs a channel object with a socket address; printing shows only the address.
 */
package com.smartfoxserver.bitswarm.rdp.data;

import java.net.SocketAddress;

public record EndPoint(Object channel, SocketAddress address)
{
    @Override
    public String toString()
    {
        return address.toString();
    }
}
