package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.NAck32History;
import com.smartfoxserver.bitswarm.rdp.data.NAck32Packet;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class ReliableChannelV3 extends BaseReliableChannel
{
    private static final int NACK_MAX_CACHE_SIZE = 34; // keep 2 extra items
    private static final int NACK_HISTORY_LEN = 32; // history length

    /**
     * NACKs a buffer of the last N UDP Datagrams Ids
     * We use this to verify if the remote host has missed any packets
     */
    protected final NAck32History nackHistory;

    /**
     * NACK packets waiting for response.
     * This list will contain all the reliable packets sent via UDP
     * so they can be resent if needed
     */
    protected final Deque<UnAcked> nackPacketCache = new ConcurrentLinkedDeque<>();

    /**
     * Packet buffer used for reorder incoming packets
     */

    protected final ConcurrentMap<Integer, RDPacket> packetBuffer = new ConcurrentHashMap<>();

    /**
     * FragManager used for handling fragmentation
     */
    protected final FragManager fragManager;

    /**
     * Lowest incoming SeqId expected
     */
    protected int lowestSeqId = 0;

    private final Lock channelLock;


    public ReliableChannelV3(ITransport transport)
    {
        super(transport);
        this.fragManager = new FragManager(this);

        channelLock = new ReentrantLock();
        this.nackHistory = new NAck32History();
    }


    public void destroy()
    {
    }

    @Override
    public long getCurrentRTT()
    {
        // Not implemented in this version
        return -1;
    }

    @Override
    public void dataReceived(UDPData data)
    {
        try
        {
            // dataReceived runs under channelLock, so lowestSeqId and the buffer scans see one
            // consistent state per datagram.
            channelLock.lock();

            // Packet parsing, buffering & reassembly (FRAGS)
            processIncomingData(data);

            // Check if buffered packets can be dispatched
            this.packetBufferCleaner();
        }
        finally
        {
            channelLock.unlock();
        }
    }

    /**
     * Processes a UDP packet before evaluation by the Reliable channel.
     * ACK & NACK packets are processed immediately
     * Data packets might be enqueued and dispatched according to their sequential Id
     *
     * @param data incoming UDP packet
     */
    private void processIncomingData(UDPData data)
    {
        // The whole backing array is counted, not only the bytes between position and limit.
        transport.addInBytes(data.buff().array().length);

        ByteBuffer buff = data.buff();

        // Check the packet header
        if (data.header().isAck())
        {
            NAck32Packet nackPacket = NAck32Packet.decode(buff);

            this.nackReceived(nackPacket);
            return;
        }

        // Ping packet
        if (data.header().isPing())
        {
            if (log.isDebugEnabled())
                log.debug("Handle PING");
            return;
        }

        // UDPData
        transport.addInPacket();

        FragHeader fragHeader = null;

        // Check for fragmentation
        if (data.header().isFrag())
        {
            fragHeader = FragHeader.decode(buff);
        }

        // Sequence ID
        int seqId = buff.getInt();

        // Update NAck history
        nackHistory.update(seqId);

        // Packet Data
        byte[] packetData = new byte[buff.limit() - buff.position()];
        buff.get(packetData);

        // Build internal packet object
        RDPacket packet = new RDPacket(data.header(), fragHeader, seqId, packetData);
        packet.setEndPoint(data.endPoint());

        // Anything below lowestSeqId has already been dispatched or flushed, so duplicates and
        // late retransmissions are dropped here. The NACK history has already been updated with
        // this id.
        if (packet.getSeqId() < lowestSeqId)
        {
            if (log.isDebugEnabled())
                log.debug("Discarding packet with ID: " + packet.getSeqId() + " -- lowest expected is: " + lowestSeqId);

            // We ignore packets that were already processed
            return;
        }

        this.processIncomingPacket(packet);
    }

    /**
     * Processes an incoming packet by adding it to the packetBuffer
     * If the packetBuffer contains contiguous packets, they're added to the datagram dispatch queue (or fragManager if they're frag)
     *
     * @param packet To be processed
     */
    private void processIncomingPacket(RDPacket packet)
    {
        // Get packet Id (seqId)
        int pID = packet.getSeqId();

        // Match with expected and send immediately
        if (pID == lowestSeqId)
        {
            // Add packet to designated queue
            packetBuffer.putIfAbsent(pID, packet);

            // Dispatch sequential packets, if any
            List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
            Collections.sort(orderedKeys);

            // Starting one below lowestSeqId makes the first key pass the contiguity check only
            // when it equals lowestSeqId.
            int lastId = lowestSeqId - 1;
            for (int id : orderedKeys) // a non-contiguous buffer might contain stale data, so we don't process all the keys
            {
                // Keys past the first gap stay buffered, waiting for their predecessors or for
                // packetBufferCleaner to expire them.
                if (id - lastId != 1) // Buffer contains missing/delayed packets
                {
                    // Fast exit
                    return;
                }

                // Remove the packet from the buffer
                RDPacket dispatchable = packetBuffer.remove(id);

                // Add to prepared queue or frag inspector
                if (dispatchable != null)
                {
                    if (dispatchable.getHeader().isFrag())
                    {
                        fragManager.enqueueFrag(dispatchable);
                    }
                    else
                    {
                        dispatchPacket(dispatchable);
                    }
                }
                else
                {
                    log.warn("Unexpected -> Dispatch null packet with ID: " + id);
                }

                // Track lowest incoming packet id
                lastId = id;
                // lowestSeqId advances in step with lastId, so after the loop it names the first
                // id still missing.
                lowestSeqId++;
            }
        }
        else // Packet newer than expected
        {
            // Check buffer limits
            if (packetBuffer.size() > this.transport.getCfg().packetBufferSize)
            {
                if (log.isDebugEnabled())
                    log.debug("Packet buffer overflow (size: " + packetBuffer.size() + ")");

                transport.getReliableErrorCallback().run();
                return;
            }

            packetBuffer.putIfAbsent(pID, packet);
            // The creation time is set only on out-of-order packets, because the expiry checks in
            // packetBufferCleaner read it only for buffered entries.
            packet.setCreationTime(System.currentTimeMillis());

            // Check if we missed any packets
            if (pID > lowestSeqId)
            {
                // Send NACK ack to let the client resend any missing packets
                this.sendNAck(packet.getEndPoint());
            }
        }
    }

    /**
     * Sends a NACK packet using the most current nackHistory data
     * Used to signal the endpoint of any missing data
     *
     * @param dest Target address
     */
    private void sendNAck(EndPoint dest)
    {
        NAck32Packet nack = new NAck32Packet(nackHistory);

        // Creates a raw datagram packet
        RDPacket packet = new RDPacket(nack.getHeader(), nack.encode());

        // Endpoint of the target device
        packet.setEndPoint(dest);

        // Enqueue for sending
        this.triggerSendEvent(packet);
    }

    /**
     * Process a NACK request from remote endpoint
     * Data is checked against history and missing items are retransmitted
     *
     * @param packet nackId and history
     */
    private void nackReceived(NAck32Packet packet)
    {
        int nackId = packet.getSeqId();
        int hist = packet.getHistoy();
        int index;

        // Bit 31 maps to nackId - 1 and bit 0 to nackId - 32; a zero bit means that id was not
        // received. For example, nackId 100 with bit 29 clear retransmits id 97.
        for (int n = NAck32History.BIT_MAX_POS; n >= 0; n--)
        {
            int status = ((hist >>> n) & 1);

            // Not received
            if (status != 1)
            {
                index = nackId - (NACK_HISTORY_LEN - n);

                // Sanity check
                if (index < 0)
                    return;

                rtxPacket(index);
            }
        }
    }

    /**
     * Re-sends a packet from the Reliable UnACK buffer. Packet item is incremented of 1 and the expiry time is re-computed
     *
     * @param seqId Packet Id
     */
    private void rtxPacket(int seqId)
    {
        try
        {
            // Check on null pointers
            UnAcked item = this.findNackCachedPacket(seqId);

            if (item == null)
                return;

            // Verify if the packet has to be retransmitted
            if (item.getRtxCount() == 0 || item.isExpired())
            {
                item.retryOneMoreTime();

                // The count is incremented before the comparison, so with maxRtxAttempts = 2 only
                // one resend happens before the entry is dropped.
                if (item.getRtxCount() < transport.getCfg().maxRtxAttempts)
                {
                    if (log.isDebugEnabled())
                        log.debug("Resending packet #" + seqId);

                    // Update timestamp and add to the sending queue
                    item.setTimeStamp(System.currentTimeMillis());
                    triggerSendEvent(item.getPacket());
                }
                else
                {
                    // remove it form the list
                    this.removeNackPacket(seqId);

                    if (log.isDebugEnabled())
                        log.debug("Packet has failed all RTX attempts(" + transport.getCfg().maxRtxAttempts + "): " + item.getPacket());
                }
            }
        }
        catch (Exception ex)
        {
            log.warn("Unexpected error during packet rtx, id: " + seqId, ex);
        }
    }

    /**
     * Finds a RDPacket by seqId in the NackCache
     *
     * @param seqId Packet sequence Id
     * @return UnAcked record
     */

    private UnAcked findNackCachedPacket(int seqId)
    {
        for (UnAcked item : nackPacketCache)
        {
            if (item.getPacket().getSeqId() == seqId)
                return item;
        }

        return null;
    }

    /**
     * Removes a NACK entry
     *
     * @param seqId nackId (seqId)
     */

    private void removeNackPacket(int seqId)
    {
        for (UnAcked item : nackPacketCache)
        {
            if (item.getPacket().getSeqId() == seqId)
            {
                // The loop breaks right after removal, so only the first entry matching the seqId
                // is removed.
                nackPacketCache.remove(item);
                break;
            }
        }
    }

    /**
     * Forces enqueued packets to be dispatched
     * Packets are enqueued inside the packetBuffer for order preservation.
     * They stay there waiting for all the previous packets to arrive.
     * <p>
     * When packets are ordered already (no missed packets) they're dispatched immediately.
     * When they arrive disordered, they're stored until their predecessors arrive.
     * <p>
     * It is possible that a predecessor is lost or never arrives. This causes pending packets to stay in the buffer indefinitely.
     * This method will flush packets from the buffer when they expire.
     */
    private void packetBufferCleaner()
    {
        // Fast exit
        if (packetBuffer.size() <= 0)
        {
            return;
        }

        List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
        Collections.sort(orderedKeys);

        int keyIndex = 0;
        Integer seqId = orderedKeys.get(keyIndex);
        RDPacket packet = packetBuffer.get(seqId);

        // Fragmented packet
        if (packet.getHeader().isFrag())
        {
            // The expiryTime is computed as the last fragment arrived (or created)
            int fragId = packet.getFragHeader().getId();
            short expectedFrags = packet.getFragHeader().getTotFrags();

            long highestTimestamp = packet.getCreationTime();

            List<RDPacket> frags = new ArrayList<>();
            frags.add(packet);

            // Read all contiguous fragments
            for (int i = 1; i < orderedKeys.size(); i++)
            {
                Integer nextPacketId = orderedKeys.get(i);
                RDPacket nextFrag = packetBuffer.get(nextPacketId);

                // Frag is part of the frag sequence
                if (nextFrag.getHeader().isFrag() && nextFrag.getFragHeader().getId() == fragId)
                {
                    // We only keep track of contiguous fragments
                    frags.add(nextFrag);

                    // Track highest timestamp
                    if (nextFrag.getCreationTime() > highestTimestamp)
                    {
                        highestTimestamp = nextFrag.getCreationTime();
                    }
                }
                else
                {
                    break; // Gap in the fragment sequence
                }
            }


            // Evaluate Expiry time on the highest timestamp found
            boolean expired = System.currentTimeMillis() - highestTimestamp > transport.getCfg().packetBufferExpiryTime;

            // Flush all of the fragments in the buffer
            if (expired)
            {
                // Clear the items from the buffer
                this.removeFromPacketBuffer(frags);

                // Complete frag sequence
                if (frags.size() == expectedFrags)
                {
                    // Dispatch the fragmented packet
                    if (log.isDebugEnabled())
                        log.debug("Dispatching expired fragment from packet buffer. FragId: " + fragId);

                    // If requested, we trigger a reliable error (packet loss)
                    if (transport.getCfg().triggerReliableErrors && detectPacketLoss(seqId))
                    {
                        return;
                    }

                    // Rebuild the fragmented packet and send off
                    RDPacket fullPacket = FragManager.rebuildPacket(frags);

                    // The next expected id follows the last fragment
                    lowestSeqId = frags.get(frags.size() - 1).getSeqId() + 1;

                    dispatchPacket(fullPacket, frags.size());
                }
                else
                {
                    if (log.isDebugEnabled())
                        log.debug("Removing " + frags.size() + " incomplete frag(s) with id: " + fragId);
                }
            }

            // Nothing more to do for now
            return;
        }

        // Otherwise evaluate packet expiry normally
        if (this.isExpired(packet))
        {
            if (log.isDebugEnabled())
                log.debug("Dispatching expired packet from buffer. Id: " + seqId);

            // If requested, we trigger a reliable error (packet loss)
            if (transport.getCfg().triggerReliableErrors && detectPacketLoss(seqId))
            {
                return;
            }

            // Remove from the packet buffer
            packetBuffer.remove(seqId);
            // This jumps over any missing ids below seqId, so those ids will be discarded if they
            // arrive later.
            lowestSeqId = seqId + 1; // update sequence number

            // Add for delivery
            dispatchPacket(packet);

            // Check if we can free up any packets buffered up
            for (keyIndex++; keyIndex < orderedKeys.size(); keyIndex++)
            {
                // Check if the packet can be dispatched
                seqId = orderedKeys.get(keyIndex);
                packet = packetBuffer.get(seqId);

                // The drain stops at the first gap or fragment; fragments are left for a later
                // cleaner pass.
                if ((seqId != lowestSeqId) || packet.getHeader().isFrag())
                {
                    // Frags are for later
                    break;
                }

                // Update sequence number
                lowestSeqId++;

                // Remove the packet from the buffer
                packetBuffer.remove(seqId);

                dispatchPacket(packet);
            }
        }
    }

    /**
     * Removes all RDPacket instances found inside the passed List, from the packetBuffer
     * Used when fragmented packets expire and have to be discarded
     *
     * @param packets items to remove
     */
    private void removeFromPacketBuffer(List<RDPacket> packets)
    {
        for (RDPacket item : packets)
        {
            packetBuffer.remove(item.getSeqId());
        }
    }

    /**
     * Delivers a single data
     * This is dispatched by intercepting the callback method that the Reliable layer uses to trigger
     * delivery of events via UDP or TCP.
     * <p>
     * Subsequently even if disordered packets arrive, this method will ensure that order is notified to the caller.
     *
     * @param packet To be dispatched
     */
    @Override
    void dispatchPacket(RDPacket packet)
    {
        dispatchPacket(packet, 0);
    }

    /**
     * Delivers a single data
     * This is dispatched by intercepting the callback method that the Reliable layer uses to trigger
     * delivery of events via UDP or TCP.
     * <p>
     * Subsequently even if disordered packets arrive, this method will ensure that order is notified to the caller.
     *
     * @param packet   To be dispatched
     * @param fragCount number of fragments (defaults to 0)
     */
    @Override
    void dispatchPacket(RDPacket packet, int fragCount)
    {
        // fragCount is only validated; delivery always uses the packet's data and endpoint.
        if (fragCount < 0)
            throw new IllegalStateException("fragCount can't be negative: " + fragCount);

        transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
    }


    /**
     * Checks for missing packets
     *
     * @param seqId Current packet seqId
     */
    private boolean detectPacketLoss(int seqId)
    {
        // A gap exists whenever the expired packet's id is above the lowest expected id.
        boolean foundGap = seqId - lowestSeqId > 0;

        if (foundGap)
        {
            transport.getReliableErrorCallback().run();
        }

        return foundGap;
    }

    /**
     * Called to request the delivery of an application packet.
     * This methods ensures that single packets are processed individually from their fragments.
     *
     * @param packet Outgoing packet
     */
    public void sendData(RDPacket packet)
    {
        // Assign the seqId
        packet.setSeqId(nextOutSeqId());

        // Check if the packet needs to be fragmented
        if (packet.getDataSize() > this.transport.getCfg().mtu) // will be fragmented
        {
            List<RDPacket> packets = fragManager.generateFrags(packet);
            sendMulti(packets);
        }
        else
        {
            sendSingle(packet);
        }
    }

    /**
     * Prepares and enqueues a single RDPacket for delivery
     *
     * @param packet to send
     */
    private void sendSingle(RDPacket packet)
    {
        // Send data
        ByteBuffer buffer = preparePacketForSending(packet);

        transport.addOutPacket();
        transport.addOutBytes(buffer.capacity());

        // Add to notification queue
        addUnAcked(packet);

        transport.getOutgoingDataHandler().handle(Buffers.array(buffer), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
    }

    /**
     * Prepares and enqueues a list of fragments (RDPacket) for delivery
     *
     * @param packets List of fragments
     */
    private void sendMulti(List<RDPacket> packets)
    {
        // Loop the fragmented packets and send them normally, no need to enqueue an extra UnAcked as fragments are already part of the UnAcked queue
        for (RDPacket item : packets)
        {
            sendSingle(item);
        }
    }


    /**
     * Adds a packet to UnAcked queue
     *
     * @param packet to be enqueued
     */
    private void addUnAcked(RDPacket packet)
    {
        // The newest entries go to the front, and trimming drops from the back, so the oldest
        // unacked packet is evicted first.
        nackPacketCache.addFirst(new UnAcked(
                packet,
                transport.getCfg().rtxBaseTimeout,
                transport.getCfg().backOffMultiplier,
                transport.getCfg().maxBackoffTime)
        );

        // Check limits
        if (nackPacketCache.size() > NACK_MAX_CACHE_SIZE)
        {
            nackPacketCache.removeLast();
        }
    }

    @Override
    public int getPacketBufferSize()
    {
        return packetBuffer.size();
    }

    @Override
    public int getFragBufferSize()
    {
        return fragManager.getFragBufferSize();
    }

    @Override
    public Collection<Integer> getUnAckedIds()
    {
        Set<Integer> keys = new HashSet<>();

        for (UnAcked item : nackPacketCache)
            keys.add(item.getPacket().getSeqId());

        return keys;
    }

    @Override
    public List<String> getBufferDump()
    {
        return packetBuffer.values().stream().map(RDPacket::toString).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<String> getUnAckedDump()
    {
        List<String> list = new ArrayList<>();

        for (UnAcked item : nackPacketCache)
        {
            list.add(item.toString());
        }

        return list;
    }

    @Override
    public List<String> getFragBufferDump()
    {
        return fragManager.getFragBufferDump();
    }


}
