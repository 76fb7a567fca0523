/*
 * Implements a reliable, ordered UDP channel. Outgoing packets get a sequence ID and are split
 * into fragments when larger than the MTU. Each one is then held in unAckedById until an ACK
 * arrives or retransmission attempts run out. Incoming datagrams are handled one at a time under
 * channelLock and decoded as ACK, ping or data. Data is ACKed, then either dispatched together
 * with its buffered successors or left in packetBuffer while earlier IDs are missing. Each
 * dataReceived call also runs a throttled retransmission pass and expires stale buffered packets,
 * and RTT is averaged from ACK round trips.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.AckPacket;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.data.FragHeader;
import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class ReliableChannelV2 extends BaseReliableChannel {
    /**
     * Keyed by outgoing sequence ID; an entry leaves on its ACK or when its retransmission
     * attempts are exhausted.
     */
    private final ConcurrentMap<Integer, UnAcked> unAckedById;
    /**
     * Newest RTT sample first, capped at RDPTransport.MAX_RTT_AVG_VALUES; guarded by rttLock
     * because getCurrentRTT reads it from outside the channel lock.
     */
    private final LinkedList<Long> lastRTTValues;
    private final Lock rttLock;
    // Lowest sequence ID still expected; packets below it have already been processed
    protected int lowestSeqId = 0;
    /**
     * Serializes dataReceived so lowestSeqId, packetBuffer and lastRtxTime change one datagram at
     * a time.
     */
    private final Lock channelLock;
    private long lastRtxTime = 0;
    // Minimum pause (ms) between two retransmission passes
    private static final int MIN_RTX_PAUSE = 20;
    /**
     * Incoming packets above lowestSeqId, keyed by sequence ID, waiting for the gap below them to
     * fill.
     */
    protected final ConcurrentMap<Integer, RDPacket> packetBuffer;
    protected final FragManager fragManager;

    public ReliableChannelV2(ITransport transport) {
        super(transport);

        this.isRTTProvider = true;
        this.unAckedById = new ConcurrentHashMap<>();
        this.packetBuffer = new ConcurrentHashMap<>();

        this.lastRTTValues = new LinkedList<>();
        this.fragManager = new FragManager(this);

        this.rttLock = new ReentrantLock();
        this.channelLock = new ReentrantLock();
    }

    @Override
    public void destroy() {
    }

    @Override
    public long getCurrentRTT() {
        try {
            rttLock.lock();

            if (lastRTTValues.size() == 0)
                return -1L;

            long totRTT = 0;

            for (Long value : lastRTTValues) {
                totRTT += value;
            }

            return totRTT / lastRTTValues.size();
        } finally {
            rttLock.unlock();
        }
    }

    @Override
    public void dataReceived(UDPData data) {
        try {
            channelLock.lock();


            // Captured once at entry, so the throttle check and the stamped lastRtxTime use the
            // same instant.
            long now = System.currentTimeMillis();

            // Process input buffer
            processIncomingData(data);

            // Resend un-ACKed packets
            if (now - lastRtxTime > MIN_RTX_PAUSE) {
                processRTX();
                // With MIN_RTX_PAUSE 20, a pass at t=1000 allows the next one only for a datagram
                // arriving after t=1020; retransmission never runs without incoming traffic.
                lastRtxTime = now;
            }

            // Make sure we don't have expired data chunks in the packet buffer
            packetBufferCleaner();
        } finally {
            channelLock.unlock();
        }


    }

    /**
     * Wire layout for data: an optional fragment header, then a 4-byte sequence ID, then the
     * payload up to the buffer limit. ACKs and pings return early and are not counted as incoming
     * packets.
     */
    private void processIncomingData(UDPData data) {
        // Update In bytes counter
        transport.addInBytes(data.buff().array().length);

        ByteBuffer buff = data.buff();

        if (data.header().isAck()) {
            AckPacket ackPacket = AckPacket.decode(buff);
            ackReceived(ackPacket);
            return;
        }

        if (data.header().isPing()) {
            if (log.isDebugEnabled())
                log.debug("Handle PING");

            return;
        }

        transport.addInPacket();

        // Deserialize and handle the packet
        FragHeader fragHeader = null;

        if (data.header().isFrag()) {
            fragHeader = FragHeader.decode(buff);
        }

        // Read after the fragment header so decoding follows the wire order; reading it first
        // would misparse fragments.
        int seqId = buff.getInt();

        byte[] packetData = new byte[buff.limit() - buff.position()];
        buff.get(packetData);

        RDPacket packet = new RDPacket(data.header(), fragHeader, seqId, packetData);
        packet.setEndPoint(data.endPoint());

        // Check if it's a recently processed RQ packet or a very old one
        if (packet.getSeqId() < this.lowestSeqId) {
            if (log.isDebugEnabled())
                log.debug("Discarding packet with ID: " + packet.getSeqId() + " -- lowest expected is: " + this.lowestSeqId);

            // Send back the ACK
            sendAck(packet.getSeqId(), packet.getEndPoint());
            // The ACK stops the sender from retransmitting a duplicate; returning here keeps an
            // already processed ID from being dispatched again.
            return;
        } else {
            // Send back the ACK
            sendAck(packet.getSeqId(), packet.getEndPoint());

            // Queue the packet for dispatching to Higher levels
            processIncomingPacket(packet);
        }
    }

    /**
     * Out-of-order packets are buffered. When the expected ID arrives, sorted keys are walked
     * upward, dispatching each consecutive ID and advancing lowestSeqId until the first gap.
     * Example: lowestSeqId 5, buffer holds 6, 7 and 9; packet 5 arrives, so 5, 6 and 7 are
     * dispatched, lowestSeqId becomes 8 and 9 stays buffered.
     */
    private void processIncomingPacket(RDPacket packet) {
        // Leave the out-of-sequence packet in the packet buffer
        if (packet.getSeqId() != this.lowestSeqId) {
            // On overflow the packet is not stored, although it has already been ACKed, and the
            // transport's reliable-error callback runs.
            if (this.packetBuffer.size() > transport.getCfg().packetBufferSize) {
                if (log.isDebugEnabled())
                    log.debug("Packet buffer overflow (size: " + packetBuffer.size() + ")");

                transport.getReliableErrorCallback().run();
            } else {
                // Add the incoming packet to the buffer
                packetBuffer.putIfAbsent(packet.getSeqId(), packet);

                // Add timestamp to packets to retrieve the ones that have been lying about for too long
                packet.setCreationTime(System.currentTimeMillis());
            }
        } else {
            // We received the next sequential packet, dispatch all of them at once
            packetBuffer.putIfAbsent(packet.getSeqId(), packet);

            List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
            Collections.sort(orderedKeys);

            // Starting one below lowestSeqId means the first key must equal lowestSeqId, which was
            // just inserted, to pass the gap check.
            int lastId = lowestSeqId - 1;

            for (Integer id : orderedKeys) {
                // Check if the sequence is correct
                if (id - lastId != 1)
                    break;

                // Retrieve packet to dispatch
                RDPacket dispatchable = packetBuffer.remove(id);

                if (dispatchable != null) {
                    if (dispatchable.getHeader().isFrag()) {
                        // Fragments go to the FragManager for reassembly instead of straight to
                        // the incoming handler.
                        this.fragManager.enqueueFrag(dispatchable);
                    } else {
                        dispatchPacket(dispatchable);
                    }

                } else {
                    log.warn("Unexpected -> Dispatch null packet with ID: " + id);
                }

                lastId = id;
                this.lowestSeqId++;
            }
        }
    }

    /**
     * The sample is now minus the UnAcked timestamp, which processRTX resets on every resend, so a
     * retransmitted packet is measured from its last resend. ACKs for unknown or already removed
     * IDs are only logged.
     */
    private void ackReceived(AckPacket packet) {
        long now = System.currentTimeMillis();
        int ackId = packet.getSeqId();

        UnAcked unAcked = this.unAckedById.remove(ackId);

        if (unAcked != null) {
            long rTripMs = now - unAcked.getTimeStamp();

            try {
                rttLock.lock();

                // New samples go to the front, so removeLast drops the oldest one.
                if (lastRTTValues.size() >= RDPTransport.MAX_RTT_AVG_VALUES)
                    lastRTTValues.removeLast();

                // RTT in millis
                lastRTTValues.addFirst(rTripMs);
            } finally {
                rttLock.unlock();
            }
        } else {
            if (log.isDebugEnabled())
                log.debug("Received ACK for: " + ackId + " -- NotFound");
        }
    }

    @Override
    public void sendData(RDPacket packet) {
        // The sequence ID is assigned before fragmenting. Each packet from generateFrags goes
        // through sendSingle and is tracked under its own sequence ID.
        packet.setSeqId(this.nextOutSeqId());

        // Only a payload strictly larger than the MTU is split; one exactly at the MTU is sent
        // whole.
        if (packet.getDataSize() > transport.getCfg().mtu) {
            List<RDPacket> packets = this.fragManager.generateFrags(packet);
            sendMulti(packets);
        } else {
            sendSingle(packet);
        }
    }

    private void sendSingle(RDPacket packet) {
        ByteBuffer buffer = preparePacketForSending(packet);
        transport.addOutPacket();
        transport.addOutBytes(buffer.capacity());

        // Tracking before handing the buffer to the outgoing handler lets an ACK that comes back
        // quickly find its entry.
        addUnAcked(packet);

        transport.getOutgoingDataHandler().handle(Buffers.array(buffer), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
    }

    private void sendMulti(List<RDPacket> packets) {
        for (RDPacket item : packets) {
            sendSingle(item);
        }
    }

    @Override
    void dispatchPacket(RDPacket packet) {
        // A fragment count of 0 marks a packet that was never fragmented.
        this.dispatchPacket(packet, 0);
    }

    @Override
    void dispatchPacket(RDPacket packet, int fragCount) {
        // Sanity check
        if (fragCount < 0)
            throw new IllegalStateException("fragCount can't be negative: " + fragCount);

        transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
    }

    /**
     * Prepare and dispatch an acknowledgement packet to the given destination
     *
     * @param seqId packet sequence ID
     * @param dest  destination of the acknowledgement
     */
    private void sendAck(int seqId, EndPoint dest) {
        // ACKs go out through triggerSendEvent rather than sendSingle, so they are never tracked
        // or retransmitted themselves.
        AckPacket ack = new AckPacket(seqId);
        RDPacket packet = new RDPacket(ack.getHeader(), ack.encode());
        packet.setEndPoint(dest);
        triggerSendEvent(packet);
    }

    /**
     * Add the packet to the UnACKed map where packets wait to be ACKed by receiver
     *
     * @param packet packet to store
     */
    private void addUnAcked(RDPacket packet) {
        // When the map is full, the packet is still sent by sendSingle but is not tracked, so it
        // is never retransmitted; the error callback runs.
        if (this.unAckedById.size() >= transport.getCfg().unACKBufferSize) {
            if (log.isDebugEnabled())
                log.debug("RTX buffer overflow, size: " + unAckedById.size());

            transport.getReliableErrorCallback().run();
        } else {
            this.unAckedById.putIfAbsent(
                    packet.getSeqId(),
                    new UnAcked(
                            packet,
                            transport.getCfg().rtxBaseTimeout,
                            transport.getCfg().backOffMultiplier,
                            transport.getCfg().maxBackoffTime
                    )
            );
        }
    }

    /**
     * For each expired entry the retry count is raised first, then compared with maxRtxAttempts.
     * Below the limit, the entry's timestamp is reset and the packet resent; at the limit, the
     * entry is dropped. Removal inside the loop is allowed by the ConcurrentHashMap's weakly
     * consistent iterator. An exception ends the pass, and the remaining entries wait for the next
     * one.
     */
    private void processRTX() {
        try {
            for (UnAcked item : unAckedById.values()) {
                if (item.isExpired()) {
                    item.retryOneMoreTime();

                    if (item.getRtxCount() < transport.getCfg().maxRtxAttempts) {
                        if (log.isDebugEnabled())
                            log.debug("Resending packet #" + item.getPacket().getSeqId());

                        item.setTimeStamp(System.currentTimeMillis());
                        triggerSendEvent(item.getPacket());
                    } else {
                        this.unAckedById.remove(item.getPacket().getSeqId());


                        // The packet is dropped either way; only the callback depends on
                        // triggerReliableErrors.
                        if (transport.getCfg().triggerReliableErrors)
                            transport.getReliableErrorCallback().run();

                        if (log.isDebugEnabled())
                            log.debug("Packet has failed all RTX attempts(" + transport.getCfg().maxRtxAttempts + "): " + item.getPacket());
                    }
                }
            }

        } catch (Exception ex) {
            log.warn("Exception in RTX Loop", ex);
        }
    }

    /**
     * Only the lowest buffered ID is examined per call. A fragment group there is collected from
     * the consecutive sorted keys with the same fragment ID. The group expires by its newest
     * fragment, and when complete it is rebuilt and dispatched. An expired plain packet is
     * dispatched and the directly following plain IDs are flushed. Example: lowestSeqId 3, buffer
     * holds 5, 6 and 8, and 5 has expired; 5 and 6 are dispatched, lowestSeqId becomes 7 and 8
     * stays.
     */
    private void packetBufferCleaner() {
        // Do we have at least one item?
        if (this.packetBuffer.size() > 0) {
            // Get an arranged list of keys to go through
            List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
            Collections.sort(orderedKeys);

            int keyIndex = 0;
            Integer seqId = orderedKeys.get(keyIndex);
            RDPacket packet = packetBuffer.get(seqId);

            if (packet.getHeader().isFrag()) {
                int fragId = packet.getFragHeader().getId();
                short expectedFrags = packet.getFragHeader().getTotFrags();
                // The newest creation time is tracked so a group does not expire while any of its
                // fragments is still recent.
                long highestTimestamp = packet.getCreationTime();

                ArrayList<RDPacket> frags = new ArrayList<>();
                frags.add(packet);

                // Collect the fragments of this particular packet and find newest fragment's timestamp
                for (int i = 1; i < orderedKeys.size(); i++) {
                    Integer nextPacketId = orderedKeys.get(i);
                    RDPacket nextFrag = packetBuffer.get(nextPacketId);

                    if (nextFrag.getHeader().isFrag() && nextFrag.getFragHeader().getId() == fragId) {
                        frags.add(nextFrag);

                        if (nextFrag.getCreationTime() > highestTimestamp)
                            highestTimestamp = nextFrag.getCreationTime();
                    } else {
                        break;
                    }
                }

                // Measured from the newest fragment; with an expiry of 1000 ms, a fragment
                // buffered at t=5000 keeps the group until after t=6000.
                boolean expired = System.currentTimeMillis() - highestTimestamp > transport.getCfg().packetBufferExpiryTime;

                // If the buffer has expired frags we purge the entire fragment group
                if (expired) {
                    this.removeFromPacketBuffer(frags);

                    // An incomplete expired group is removed without moving lowestSeqId, so the
                    // gap below it is still waited for.
                    if (frags.size() == expectedFrags) {
                        if (log.isDebugEnabled())
                            log.debug("Dispatching expired fragment from packet buffer. FragId: " + fragId);

                        RDPacket fullPacket = FragManager.rebuildPacket(frags);
                        // Sorted keys make the last collected fragment the highest ID, so every ID
                        // up to it now counts as processed.
                        this.lowestSeqId = frags.get(frags.size() - 1).getSeqId() + 1;

                        dispatchPacket(fullPacket, frags.size());
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("Removing " + frags.size() + " incomplete frag(s) with id: " + fragId);
                    }
                }
            } else {
                if (isExpired(packet)) {
                    // We have an expired non-fragmented packet
                    if (log.isDebugEnabled())
                        log.debug("Dispatching expired packet from buffer. Id: " + seqId);

                    packetBuffer.remove(seqId);

                    // Reset the variable to accept all IDs from here
                    this.lowestSeqId = seqId + 1;

                    // Dispatch the packet
                    dispatchPacket(packet);

                    // Cleanup all sequential IDs that follow
                    for (keyIndex++; keyIndex < orderedKeys.size(); keyIndex++) {
                        // Get the next key
                        seqId = orderedKeys.get(keyIndex);

                        // Get the next packet
                        packet = packetBuffer.get(seqId);

                        // Check if it's a sequential ID and the packet is not a fragment
                        if (seqId != lowestSeqId || packet.getHeader().isFrag())
                            break;

                        // Update the lowest expected ID
                        this.lowestSeqId++;

                        // Delete the processed data
                        packetBuffer.remove(seqId);

                        // Dispatch
                        dispatchPacket(packet);
                    }
                }
            }
        }
    }

    @Override
    public int getPacketBufferSize() {
        return packetBuffer.size();
    }

    @Override
    public int getFragBufferSize() {
        return this.fragManager.getFragBufferSize();
    }

    @Override
    public Collection<Integer> getUnAckedIds() {
        // Returns the live key view of the map, not a snapshot.
        return unAckedById.keySet();
    }

    @Override
    public List<String> getBufferDump() {
        return packetBuffer.values().stream().map(RDPacket::toString).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<String> getUnAckedDump() {
        return unAckedById.values().stream().map(UnAcked::toString).collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<String> getFragBufferDump() {
        return this.fragManager.getFragBufferDump();
    }

    /**
     * Removes by each packet's sequence ID.
     */
    private void removeFromPacketBuffer(List<RDPacket> packets) {
        for (RDPacket item : packets) {
            packetBuffer.remove(item.getSeqId());
        }
    }

}
