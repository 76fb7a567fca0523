/*
 * Sends and receives unreliable ordered packets. Outgoing packets take the next sequence id and go
 * straight to the outgoing handler. Incoming packets reach the incoming handler only if their id
 * is newer than the last one delivered, so late or repeated packets are dropped and never
 * retransmitted.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;

public class UnreliableChannel extends BaseChannel
{
    /**
     * Starting at -1 lets the first packet with id 0 or above through.
     */
    private volatile int lastDispatchedSeqId = -1;
    
    public UnreliableChannel(ITransport transport)
    {
        super(transport);
    }

    @Override
    public void destroy()
    {
    }

    @Override
    void dispatchPacket(RDPacket packet)
    {
        // This channel hands packets to the incoming handler directly in dataReceived, so both
        // dispatch forms throw.
        throw new UnsupportedOperationException();
    }

    @Override
    void dispatchPacket(RDPacket packet, int fragCount)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dataReceived(UDPData data)
    {
        ByteBuffer buff = data.buff();
        // The next four bytes are the sequence id and the rest of the buffer is payload.
        int seqId = buff.getInt();
        int delta = seqId - lastDispatchedSeqId;

        // Example: with 5 delivered last, ids 4 and 5 are dropped, while id 8 is delivered and ids
        // 6 and 7 are not waited for.
        if (delta > 0)
        {
            byte[] packetData = new byte[buff.limit() - buff.position()];
            buff.get(packetData);
            
            RDPacket packet = new RDPacket(data.header(), null, seqId, packetData);
            packet.setEndPoint(data.endPoint());
            
            lastDispatchedSeqId = seqId;
            
            // Incoming byte counts cover only the payload, while outgoing counts use the whole
            // encoded buffer.
            transport.addInBytes(packetData.length);
            transport.addInPacket();
            
    		transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint(), TxpMode.UNRELIABLE_ORDERED);
        }
        else if (log.isDebugEnabled())
        {
            log.debug("Unreliable packet discarded: " + seqId);
        }
    }

    @Override
    public void sendData(RDPacket packet)
    {
        packet.setSeqId(nextOutSeqId());
        ByteBuffer buffer = preparePacketForSending(packet);
        
		transport.addOutBytes(buffer.capacity());
		transport.addOutPacket();
		
		transport.getOutgoingDataHandler().handle(Buffers.array(buffer), packet.getEndPoint(), TxpMode.UNRELIABLE_ORDERED);
    }
}
