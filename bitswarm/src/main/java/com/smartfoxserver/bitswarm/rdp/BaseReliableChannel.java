package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;

/**
 * This class is the ancestor of all the reliable channels.
 */
public abstract class BaseReliableChannel extends BaseChannel implements ReliableInternals
{
    
    public BaseReliableChannel(ITransport transport)
    {
        super(transport);
    }
    
    /**
     * Also used for retransmissions, so every non-ACK send increases the rtx counter.
     */
    protected void triggerSendEvent(RDPacket packet)
    {
        byte[] data = null;

        // ACK packets are already encoded; avoid re-encoding these packets
        if (packet.getHeader().isAck())
        {
            data = packet.getData();
        }
        else
        {
            // Prepare the byte[] that will be sent
            data = Buffers.array(preparePacketForSending(packet));
            transport.addRtx();
        }

        // The packet is always handed off in RELIABLE_ORDERED mode, whatever flags its header
        // carries.
        transport.getOutgoingDataHandler().handle(data, packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
    }
    
    /**
     * A packet is expired once it is older than packetBufferExpiryTime ms, comparing against its
     * creation time rather than its last send.
     */
    protected boolean isExpired(RDPacket packet)
    {
    	long elapsed = System.currentTimeMillis() - packet.getCreationTime();
    	
    	if(elapsed > transport.getCfg().packetBufferExpiryTime)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
}
