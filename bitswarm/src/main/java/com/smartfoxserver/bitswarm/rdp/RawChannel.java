/*
 * Relays raw datagrams with no sequencing, retransmission or reassembly. Incoming payloads go
 * straight to the transport's incoming handler, and outgoing packets are encoded and passed to the
 * outgoing handler, with byte and packet counters updated in both directions.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;

/**
 * Raw channel relays packets as they are, without sequencing or reliability.
 */
public class RawChannel extends BaseChannel
{	
	public RawChannel(ITransport transport)
	{
		super(transport);
	}

	@Override
	public void dataReceived(UDPData data)
	{
		ByteBuffer buff = data.buff();
		
		// Copies only the bytes between the buffer's position, which follows the decoded header,
		// and its limit.
		byte[] packetData = new byte[buff.limit() - buff.position()];
		buff.get(packetData);
		
		RDPacket packet = new RDPacket(data.header(), null, -1, packetData);
		packet.setEndPoint(data.endPoint());
		
		transport.addInBytes(packetData.length);
		transport.addInPacket();
		transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint(), TxpMode.RAW_UDP);
	}

	@Override
	public void sendData(RDPacket packet)
	{
        ByteBuffer buffer = preparePacketForSending(packet);
        // Capacity equals the encoded size, because preparePacketForSending allocates exactly the
        // header plus data.
        transport.addOutBytes(buffer.capacity());
        transport.addOutPacket();
        transport.getOutgoingDataHandler().handle(Buffers.array(buffer), packet.getEndPoint(), TxpMode.RAW_UDP);
	}

	@Override
	void dispatchPacket(RDPacket packet)
	{
		// Raw traffic goes straight to the handlers, so neither dispatch hook is supported here.
		throw new UnsupportedOperationException();
	}

	@Override
	void dispatchPacket(RDPacket packet, int fragCount)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void destroy()
	{
	}

}
