package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.PacketHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.ReassembledRDPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits oversized outgoing packets into MTU-sized fragments and reassembles incoming ones; the
 * buffer is guarded by buffLock.
 */
public class FragManager
{
    private final AtomicInteger fragIdGen;
    private final List<RDPacket> fragBuffer;
    private final Logger log;
	private final BaseReliableChannel channel;
	private final TransportConfig cfg;
	private final Lock buffLock;

    public FragManager(BaseReliableChannel channel)
    {
        fragIdGen = new AtomicInteger(0);
        fragBuffer = new ArrayList<>();
        log = LoggerFactory.getLogger(getClass());
        buffLock = new ReentrantLock();
        
        this.channel = channel;
        cfg = channel.getTransport().getCfg();
    }

    /**
     * Add a fragment into the fragBuffer. <br />
     * When all the fragments for a particular packet ID are found it builds a complete packet
     * and dispatches it to the channel.
     * 
     * @param packet
     *            RDPfull fragmented packet
     */
    public void enqueueFrag(RDPacket packet)
    {
    	buffLock.lock();
    	
    	try
    	{
    		// Every full buffer rejects the new fragment with an exception instead of evicting
    		// older ones.
    		if (fragBuffer.size() >= cfg.fragBufferLimit)
            {
                throw new RDPException("Frag buffer limit exceeded: " + cfg.fragBufferLimit);
            }

            fragBuffer.add(packet);
            // Reassembly runs synchronously under the lock, so dispatchPacket is called while the
            // lock is still held.
            analyzeFrags();
    	}
    	finally
    	{
    		buffLock.unlock();
    	}
        
    }

    /**
     * This function analyzes the fragments inside the buffer and if a complete fragmentID is found it sends the packet for processing to its channel. <br/>
     * If a broken packet sequence is found, this code will flush it from the buffer.
     */
    private void analyzeFrags()
    {
        int pos = 0;

        // pos only advances past sequences that are still incomplete; completed or broken ones are
        // removed and scanning resumes at the same index.
        while (pos < fragBuffer.size())
        {
            RDPacket packetFrag = fragBuffer.get(pos);
            pos = checkPacketIsComplete(packetFrag, pos);
        }

    }

    /**
     * This function iterates through the fragment buffer collecting the chunks of a fragmented packet. <br />
     * If a full fragment sequence is found it rebuilds the packet and dispatches it.
     * 
     * @param firstFrag
     *            the first packet in the sequence
     * @param pos
     *            the position in the buffer
     * @return the position for the next iteration
     */
    private int checkPacketIsComplete(RDPacket firstFrag, int pos)
    {
        // Fragments of one id are expected to sit contiguously in arrival order, with firstFrag
        // first.
        int originalPos = pos;
        int fragId = firstFrag.getFragHeader().getId();
        int expectedFrags = firstFrag.getFragHeader().getTotFrags();
        pos++;

        int fragCount = 1;
        RDPacket nextFrag;
        while (true)
        {
            // End of buffer reached: wait for more fragments
            if (pos >= fragBuffer.size())
            {
                // Returning past the end ends analyzeFrags, leaving the partial sequence buffered.
                return pos;
            }

            nextFrag = fragBuffer.get(pos);
            if (nextFrag.getFragHeader().getId() != fragId)
            {
                log.warn("Found different fragment ID! " + nextFrag.getFragHeader().getId());
                break;
            }

            fragCount++;

            if (fragCount == expectedFrags)
            {
                reassemblePacket(originalPos, pos + 1);
                // Returning the same index rescans from where the removed sequence used to start.
                return originalPos;
            }

            pos++;
        }

        // this code flushes out broken packets from the buffer without disrupting the normal packet flow
        if (fragCount == expectedFrags)
        {
            reassemblePacket(originalPos, pos + 1);
            return originalPos;
        }
        else
        {
            List<RDPacket> subList = fragBuffer.subList(originalPos, pos);
            if (log.isDebugEnabled())
            {
                log.debug("Removing broken fragment sequence: " + subList);
            }
            // Clearing the subList view drops these fragments straight from fragBuffer.
            subList.clear();
        }

        return originalPos;
    }

    /**
     * A full frag sequence is put together into a whole packet and is dispatched to the channel
     * 
     * @param startPos
     *            sequence start
     * @param endPos
     *            sequence end
     */
    private void reassemblePacket(int startPos, int endPos)
    {
        List<RDPacket> bufferSubView = fragBuffer.subList(startPos, endPos);

        // Clone the list to create a static snapshot of the packets to reassemble
        List<RDPacket> fragList = new ArrayList<RDPacket>(bufferSubView);
        // removeAll uses equals, so it could also drop equal packets outside this range.
        fragBuffer.removeAll(fragList);

        // rebuildPacket must receive the snapshot, since the subList view is invalid once
        // fragBuffer changes.
        RDPacket fullPacket = rebuildPacket(fragList);

        // We must use the special dispatch method, since this packet is stitched together from many frags
        channel.dispatchPacket(fullPacket, fragList.size());
    }
    
    /**
     * Rebuilds the original packet by appending the fragmented chunks together. <br />
     * At the end, a new PacketHeader is set on the rebuilt packet.
     * 
     * @param fragList the fragments to be assembled
     * @return an RDPacket
     */
    static RDPacket rebuildPacket(List<RDPacket> fragList)
    {
        int totBytes = 0;
        for (RDPacket item : fragList)
        {
            totBytes += item.getDataSize();
        }

        // Example: fragments of 1000, 1000 and 200 bytes rebuild into a 2200 byte payload in list
        // order.
        ByteBuffer buffer = Buffers.allocate(totBytes);
        for (RDPacket item : fragList)
        {
            buffer.put(item.getData());
        }

        PacketHeader ph = new PacketHeader(true, true, false, false, false);

        // We create an instance of a special RDPacket that implies that a full frag sequence is in the buffer array
        ReassembledRDPacket fullPacket = new ReassembledRDPacket(ph, fragList.get(0).getSeqId(), Buffers.array(buffer));
        fullPacket.setEndPoint(fragList.get(0).getEndPoint());
        fullPacket.setFragCount(fragList.size());

        return fullPacket;
    }

    /**
     * This method generate a list of fragment packets representing the original data. <br />
     * All the fragments will share the same fragment ID.
     * 
     * @param packet
     *            the RDPacket to be split
     * @return a List of fragments ready to be sent
     */
    public List<RDPacket> generateFrags(RDPacket packet)
    {
        ArrayList<RDPacket> packets = new ArrayList<>();

        int startSize = packet.getDataSize();

        // Check that we actually need to do the fragmentation or else it's an error
        // The packet must be fragmented only if it exceeds the MTU
        if (startSize <= cfg.mtu)
        {
            // Callers must check the size themselves; packets of exactly MTU bytes are rejected
            // here.
            throw new IllegalStateException("Packet does not need to be fragmented, size < MTU (" + startSize + ")");
        }

        //
        // How many fragments we need? The first thing is to find it out by dividing the dataSize by the MTU
        //
        int totFrags = startSize / cfg.mtu;

        // The modulus of the above division will tell us if a last, smaller fragment is needed
        int remaining = startSize % cfg.mtu;

        // If we have something left over then we need 1 more fragment
        if (remaining > 0)
        {
            totFrags++;
        }

        // Safety check: we cannot exceed the max frags allowed
        if (totFrags > cfg.maxFragments)
        {
            throw new RDPException("Packet exceeds the max amount of possible fragments: " + cfg.maxFragments + ", packet size: " + startSize + ", MTU:" + cfg.mtu);
        }

        // Generate an ID for this fragment sequence: the same ID will be assigned to each fragment
        char fragId = (char) fragIdGen.getAndIncrement();
        byte[] fragBytes = null;

        // The wrap() method is useful to split a byte[] in smaller chunks
        ByteBuffer sourceBuff = ByteBuffer.wrap(packet.getData());

        for (int i = 0; i < totFrags; i++)
        {

            // Allocate a buffer for each frag packet
            if (i == totFrags - 1)
            {
                // For the last fragment we create the remaining bytes
                if (remaining > 0)
                {
                    fragBytes = new byte[remaining];
                }
                else
                {
                    // If we have no remaining bytes we allocate a full MTU fragment
                    fragBytes = new byte[cfg.mtu];
                }
            }
            else
            {
                // Full MTU fragment
                fragBytes = new byte[cfg.mtu];
            }

            // Copy the fragment bytes so the ByteBuffer's position will be updated
            sourceBuff.get(fragBytes);

            // Generate the correct flags for the packet
            PacketHeader ph = new PacketHeader(true, true, false, true, false);
            // totFrags is stored as a short; maxFragments must fit in it.
            FragHeader fh = new FragHeader(fragId, (short) totFrags);

            // Get the packetID for this fragment: all fragments MUST have different seqId but the 1st fragment should be set to the original packetID
            int packetId = (i == 0) ? packet.getSeqId() : channel.nextOutSeqId();

            // Create the actual fragment packet
            RDPacket fragPacket = new RDPacket(ph, fh, packetId, fragBytes);
            fragPacket.setEndPoint(packet.getEndPoint());

            // Add it to the generated frags
            packets.add(fragPacket);
        }

        return packets;
    }

    // -------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------

    public int getFragBufferSize()
    {
        // Read without taking the lock, so the value may be stale.
        return fragBuffer.size();
    }
    
    public List<String> getFragBufferDump()
    {
        try
        {
        	buffLock.lock();
        	return fragBuffer.stream().map(RDPacket::toString).collect(Collectors.toUnmodifiableList());
        }
        finally
        {
        	buffLock.unlock();
        }
    }

    protected void debug(Object... args)
    {
        StringBuilder sb = new StringBuilder("(DBG) ");

        for (Object obj : args)
        {
            // Null arguments throw a NullPointerException here.
            sb.append(obj.toString());
        }

        log.info(sb.toString());
    }


}
