package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for every channel: owns the outgoing sequence counter, the transport link and the shared
 * packet encoding.
 */
public abstract class BaseChannel implements Channel
{
    private final AtomicInteger outSeqId;
    protected final ITransport transport;
    
    protected final Logger log;
    
    /**
     * RTT channels gather round trip info in order to measure a connection latency
     */
    protected boolean isRTTProvider = false;


    public BaseChannel(ITransport transport)
    {
        // Sequence ids start at 0 and are handed out once each through nextOutSeqId().
        this.outSeqId = new AtomicInteger(0);
        this.transport = transport;
        this.log = LoggerFactory.getLogger(getClass());
    }

    public abstract void destroy();


    public ITransport getTransport()
    {
        return transport;
    }

    
    public int currOutSeqId()
    {
        return outSeqId.get();
    }
    
    public int nextOutSeqId()
    {
        // Returns the current value and then advances it, so concurrent callers never receive the
        // same id.
        return outSeqId.getAndIncrement();
    }
    
    public ExecutorService getThreadPool()
    {
        return transport.getCfg().threadPool;
    }

    /**
     * Channels can report the RTT when their nature allows it; a reliable channel can report this info
     * @return true if the channel can report the RTT latency
     */
    public boolean providesRTT()
    {
        return isRTTProvider;
    }

    /**
     * Takes the whole packet and prepares it for sending through the UDP socket
     * 
     * @param packet
     *            complete packet to be sent
     * @return buffer representing the packet ready for sending
     */
    protected ByteBuffer preparePacketForSending(RDPacket packet)
    {
        // Header layout: raw packets carry only the micro header, fragments the full header and
        // the rest the small header, followed by the payload.
        PacketHeader header = packet.getHeader();
        boolean isFrag = header.isFrag();
        boolean isRaw = header.isRaw();
        
        int packetSize = 0;

        if (isRaw)
        {
            packetSize = RDPacket.RDP_HEADER_MICRO_SIZE;
        }
        else
        {
            // If the packet is fragmented we need to add the FragHeader to the SeqId
            packetSize = isFrag ? RDPacket.RDP_HEADER_FULL_SIZE : RDPacket.RDP_HEADER_SMALL_SIZE;
        }

        // Example: a non-fragmented packet with a 100 byte payload gets a buffer of
        // RDP_HEADER_SMALL_SIZE + 100 bytes.
        packetSize += packet.getDataSize();

        ByteBuffer buffer = Buffers.allocate(packetSize);

        // Encode the header, fragHeader (if needed), seqId and finally the data
        packet.getHeader().encode(buffer);
        

        if (!isRaw)
        {
            if (isFrag)
            {
                packet.getFragHeader().encode(buffer);
            }

            // The seqId is written after the frag header, so the receiver must decode in this same
            // order.
            buffer.putInt(packet.getSeqId());
        }

        buffer.put(packet.getData());
        // Flip so the buffer is readable from position 0; callers take its bytes with
        // Buffers.array(), heap or direct.
        buffer.flip();

        return buffer;
    }

    abstract void dispatchPacket(RDPacket packet);
    abstract void dispatchPacket(RDPacket packet, int fragCount);

}
