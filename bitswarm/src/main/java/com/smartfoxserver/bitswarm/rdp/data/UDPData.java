package com.smartfoxserver.bitswarm.rdp.data;

import java.nio.ByteBuffer;

/**
 * One incoming datagram: its decoded header, the buffer positioned past the header, and the sender.
 */
public record UDPData(PacketHeader header, ByteBuffer buff, EndPoint endPoint)
{
}
