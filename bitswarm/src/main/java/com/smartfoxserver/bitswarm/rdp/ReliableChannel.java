/*
 * Provides reliable, ordered delivery over UDP. Outgoing packets get a sequence id and are split
 * into fragments when larger than the mtu; each one is held in unAckedById until its ACK arrives,
 * and a background loop resends expired entries until maxRtxAttempts is reached. Incoming packets
 * are acknowledged at once, buffered by sequence id, and dispatched in unbroken order from
 * lowestSeqId. A second background loop releases the lowest buffered packet or fragment group once
 * it outlives packetBufferExpiryTime. channelLock makes dataReceived and that cleaner take turns,
 * while rttLock guards the RTT window that ackReceived fills and getCurrentRTT reads.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class ReliableChannel extends BaseReliableChannel
{
	// Loops
	private volatile boolean running = true;
	/**
	 * Milliseconds slept between passes of rtxLoop.
	 */
	private static final int RTX_LOOP_PAUSE = 50;
	/**
	 * Milliseconds slept between passes of packetBufferCleaner, taken outside channelLock.
	 */
	private static final int BUFFER_CLEANER_LOOP_PAUSE = 16;
	
	// Buffers
	private final ConcurrentMap<Integer, UnAcked> unAckedById;
	/**
	 * Incoming packets keyed by sequence id, waiting for the gap before them to fill or for
	 * expiry.
	 */
	protected final ConcurrentMap<Integer, RDPacket> packetBuffer;
	/**
	 * Recent round-trip times, newest at the head, capped at RDPTransport.MAX_RTT_AVG_VALUES.
	 */
	private final LinkedList<Long> lastRTTValues;
	protected final FragManager fragManager;
	
	// Synchs
	private final Lock rttLock;
	/**
	 * Held by dataReceived and by each cleaner pass, so lowestSeqId and packetBuffer are changed
	 * by one thread at a time.
	 */
	private final Lock channelLock;
	
	/**
	 * Next incoming sequence id that can be dispatched; any lower id is treated as stale.
	 */
	protected int lowestSeqId = 0;
	
	public ReliableChannel(ITransport transport)
	{
		super(transport);
		this.isRTTProvider = true;

		this.unAckedById = new ConcurrentHashMap<>();
		this.packetBuffer = new ConcurrentHashMap<>();
		this.lastRTTValues = new LinkedList<>();
		this.rttLock = new ReentrantLock();
		this.channelLock = new ReentrantLock();
		// Both loops run until destroy clears running.
		this.getThreadPool().execute(this::rtxLoop);
		this.getThreadPool().execute(this::packetBufferCleaner);
		this.fragManager = new FragManager(this);
	}
	
	@Override
	public void destroy()
	{
		// Each loop checks the flag only at the top of a pass, so it stops after finishing its
		// current pass and pause.
		this.running = false;
	}
	
	@Override
	public long getCurrentRTT()
	{
		try
		{
			rttLock.lock();
			
			// -1 means no ACK has been timed yet; otherwise the mean uses integer division, e.g.
			// 40, 60 and 51 give 151 / 3 = 50.
			if (this.lastRTTValues.size() == 0)
			{
				return -1L;
			}
			else
			{
				long totRTT = 0L;
				for(Long value : this.lastRTTValues)
				{
					totRTT += value;
				}
				return totRTT / this.lastRTTValues.size();
			}
		}
		finally
		{
			rttLock.unlock();
		}
	}
	
	@Override
	public void dataReceived(UDPData data)
	{
		try
		{
			this.channelLock.lock();

			// The whole backing array length is counted, and before the ACK and PING checks, so
			// those bytes are counted even though those packets are not.
			this.transport.addInBytes(data.buff().array().length);

			ByteBuffer buff = data.buff();
			
			// ACK packet
			if(data.header().isAck())
			{
				AckPacket ackPacket = AckPacket.decode(buff);
				this.ackReceived(ackPacket);
				return;
			}
			else if(data.header().isPing())
			{
				if (log.isDebugEnabled()) log.debug("Handle PING");
				return;
			}
			
			// Do not count ACKs and PINGs
			this.transport.addInPacket();
			
			FragHeader fragHeader = null;
			
			// Is it a fragment?
			if(data.header().isFrag())
			{
				// The fragment header is read before the sequence id, so the buffer position is
				// past it when getInt runs.
				fragHeader = FragHeader.decode(buff);
			}
			
			// Read packet ID
			int seqId = buff.getInt();
			
			// Whatever remains after the header reads is the payload.
			byte[] packetData = new byte[buff.limit() - buff.position()];
			buff.get(packetData);
			
			RDPacket packet = new RDPacket(data.header(), fragHeader, seqId, packetData);
			packet.setEndPoint(data.endPoint());

			// Send ACK 
			this.sendAck(packet.getSeqId(), packet.getEndPoint());
			
			// The ACK has already gone out, so a resent copy of an old packet still stops the
			// sender from retransmitting it.
			if(packet.getSeqId() < this.lowestSeqId)
			{
				if (log.isDebugEnabled()) log.debug("Discarding packet with ID: " + packet.getSeqId() + " -- lowest expected is: " + lowestSeqId);
				return;
			}
			
			// Put in buffer and check receivability
			processIncomingPacket(packet);
		}
		finally
		{
			this.channelLock.unlock();
		}
	}

	private void processIncomingPacket(RDPacket packet)
	{
		// Only the expected id starts a drain. With lowestSeqId 5 and 6, 7, 9 buffered, packet 5
		// gives sorted keys 5, 6, 7, 9; ids 5 to 7 are dispatched, 9 stops the loop because 9 - 7
		// != 1, and lowestSeqId ends at 8.
		if(packet.getSeqId() == this.lowestSeqId)
		{
			// 1st store packet in buffer
			packetBuffer.putIfAbsent(packet.getSeqId(), packet);
			
			// sort these keys
			List<Integer> orderedKeys = new ArrayList<>(this.packetBuffer.keySet());
			Collections.sort(orderedKeys);
			
			// Starting one below lowestSeqId means the first key passes the gap check only when it
			// equals lowestSeqId.
			int lastId = lowestSeqId - 1;
			
			for(int id : orderedKeys)
			{
				if( (id - lastId) != 1)
					break;
				
				RDPacket dispatchable = packetBuffer.remove(id);
				if(dispatchable != null)
				{
					// Fragments are handed to the FragManager instead of being dispatched here.
					if(dispatchable.getHeader().isFrag())
					{
						this.fragManager.enqueueFrag(dispatchable);
					}
					else
					{
						dispatchPacket(dispatchable);
					}
				}
				else
					log.warn("Unexpected: dispatch null packet? ID: " + id);

				lastId = id;
				// Advances once for each id removed, keeping lowestSeqId one past the last id
				// handled.
				++lowestSeqId;
			}
		}
		else 
		{
			// exceeds configured size
			if(this.packetBuffer.size() > this.transport.getCfg().packetBufferSize)
			{
				// When the buffer is already over packetBufferSize, the new packet is not stored
				// and the reliable error callback runs.
				if (log.isDebugEnabled()) log.debug("Packet buffer overflow (size: " + this.packetBuffer.size()  + ")");
				transport.getReliableErrorCallback().run();
			}
			else
			{
				// Store the packet (out of order) and set timestamp
				packetBuffer.putIfAbsent(packet.getSeqId(), packet);
				// The timestamp is what packetBufferCleaner measures expiry from.
				packet.setCreationTime(System.currentTimeMillis());
			}
		}
	}

	// PRIVATE HANDLERS 
	//=================
	
	private void ackReceived(AckPacket packet)
	{
		final long now = System.currentTimeMillis();
		final int ackId = packet.getSeqId();
		
		// Removing the entry means a duplicate ACK finds nothing and is only logged.
		UnAcked unAcked = this.unAckedById.remove(ackId);
		
		if(unAcked == null)
		{
			if (log.isDebugEnabled()) log.debug("Received ACK for: " + ackId + " -- NotFound");
			return;
		}
		
		// Calculate Round-Trip Time (RTT)
		long rTripMs = now - unAcked.getTimeStamp();

		try
		{
			rttLock.lock();
			
			// Keeps a sliding window by dropping the oldest value from the tail before adding the
			// newest at the head.
			if (this.lastRTTValues.size() >= RDPTransport.MAX_RTT_AVG_VALUES)
			{
				this.lastRTTValues.removeLast();
			}
			
			this.lastRTTValues.addFirst(rTripMs);
		}
		finally
		{
			rttLock.unlock();
		}
	}
	
	@Override
	public void sendData(RDPacket packet)
	{
		// One id is taken before the size check, whether or not the packet is later split into
		// fragments.
		packet.setSeqId(nextOutSeqId());

		if(packet.getDataSize() > transport.getCfg().mtu)
		{
			List<RDPacket> packets = this.fragManager.generateFrags(packet);
			sendMulti(packets);
		}
		else
		{
			sendSingle(packet);
		}

	}

	private void sendSingle(RDPacket packet)
	{
		ByteBuffer buffer = preparePacketForSending(packet);
		
		this.transport.addOutPacket();
		// Counts the capacity of the prepared buffer.
		this.transport.addOutBytes(buffer.capacity());
		
		// The packet is tracked before it goes to the outgoing handler, so an ACK that comes back
		// at once can find it.
		addUnAcked(packet);
		this.transport.getOutgoingDataHandler().handle(Buffers.array(buffer), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
	}
	
	private void sendMulti(List<RDPacket> packets)
	{
		// NOTE: 
		// Packet sending must be in sequence starting from the first fragment
		// DO NOT USE parallelStream() - ORDER used to preserve frag sequence generated by the Frag Manager)
		for(RDPacket item : packets)
		{
			// Fragments are sent one at a time in list order.
			sendSingle(item);
		}
	}

	
	@Override
	void dispatchPacket(RDPacket packet)
	{
		dispatchPacket(packet, 0);
	}

	@Override
	void dispatchPacket(RDPacket packet, int fragCount)
	{
		// The one-argument form passes 0; packetBufferCleaner passes the number of fragments it
		// rebuilt.
		if(fragCount < 0)
			throw new IllegalStateException("fragCount can't be negative: " + fragCount);
		
		// This has to be synchronous to maintain the reliable order
		this.transport.getIncomingDataHandler().handle(packet.getData(), packet.getEndPoint(), TxpMode.RELIABLE_ORDERED);
	}

	private void sendAck(int seqId, EndPoint dest)
	{
		// ACKs go straight out through triggerSendEvent and are never put in unAckedById, so they
		// are not retransmitted.
		AckPacket ack = new AckPacket(seqId);
		
		// wrapped as a udp packet
		RDPacket packet = new RDPacket(ack.getHeader(), ack.encode());
		packet.setEndPoint(dest);
		
		// send NOW!
		triggerSendEvent(packet);
	}

	private void addUnAcked(RDPacket packet)
	{
		// When the buffer is full, the packet is not tracked and the error callback runs, but
		// sendSingle still sends it once.
		if(this.unAckedById.size() >= this.transport.getCfg().unACKBufferSize)
		{
			if (log.isDebugEnabled()) log.debug("RTX buffer overflow, size: " + this.unAckedById.size());
			transport.getReliableErrorCallback().run();
		}
		else
		{
			// Each entry gets the configured base timeout, backoff multiplier and maximum backoff.
			unAckedById.putIfAbsent(packet.getSeqId(), new UnAcked(packet, transport.getCfg().rtxBaseTimeout, 
					transport.getCfg().backOffMultiplier, transport.getCfg().maxBackoffTime));
		}
	}
	
	private void rtxLoop()
	{
		while(this.running)
		{
			try
			{
				Iterator<UnAcked> it = unAckedById.values().iterator();
				
				while(it.hasNext())
				{
					UnAcked item = it.next();
					
					if(item.isExpired())
					{
						// The count goes up before the comparison, so the attempt that reaches
						// maxRtxAttempts is dropped instead of resent.
						item.retryOneMoreTime();
						
						if(item.getRtxCount() < this.transport.getCfg().maxRtxAttempts)
						{
							if (log.isDebugEnabled()) log.debug("Resending packet #" + item.getPacket().getSeqId());
							
							// Resetting the timestamp makes the next expiry, and the RTT taken
							// when the ACK arrives, count from this resend.
							item.setTimeStamp(System.currentTimeMillis());
							triggerSendEvent(item.getPacket());
						}
						else
						{
							// Removal through the iterator deletes the entry from the map itself.
							it.remove();
							
							if(transport.getCfg().triggerReliableErrors)
								transport.getReliableErrorCallback().run();
							
							if (log.isDebugEnabled()) log.debug("Packet has failed all RTX attempts(" + this.transport.getCfg().maxRtxAttempts + "): " + item.getPacket());
						}
					}
				}

				// An exception thrown earlier in the pass skips this sleep, so the next pass
				// begins at once.
				Thread.sleep(RTX_LOOP_PAUSE);
			}
			catch (Exception ex)
			{
				log.warn("Exception in RTX Loop", ex);
			}	
		}
	}
	
	private void packetBufferCleaner()
	{
		while (this.running)
		{
			try
			{
				this.channelLock.lock();
				
				if(packetBuffer.size() > 0)
				{
					// get the first key of the buffer
					List<Integer> orderedKeys = new ArrayList<>(packetBuffer.keySet());
					Collections.sort(orderedKeys);
					
					int keyIndex = 0;
					// Each pass looks only at the smallest buffered id.
					Integer seqId = orderedKeys.get(keyIndex);
					RDPacket packet = packetBuffer.get(seqId);
					
					// this piece of code checks expired fragments as a whole and deletes all incompletes
					if(packet.getHeader().isFrag())
					{
						int fragId = packet.getFragHeader().getId();
						
						// How many expected
						short expectedFrags = packet.getFragHeader().getTotFrags();
						
						// How many found in buffer
						long highestTimestamp = packet.getCreationTime();
						ArrayList<RDPacket> frags = new ArrayList<>();
						frags.add(packet);
						
						// Find similar frags
						for(int i = 1; i < orderedKeys.size(); i++)
						{
							Integer nextPacketId = orderedKeys.get(i);
							RDPacket nextFrag = packetBuffer.get(nextPacketId);
							
							if(nextFrag.getHeader().isFrag() && nextFrag.getFragHeader().getId() == fragId)
							{
								frags.add(nextFrag);
								
								// Keep track of the the highest timestamp at which we received a fragment
								// If we need to delete incomplete fragments we delete all of them at the same time
								if(nextFrag.getCreationTime() > highestTimestamp)
									highestTimestamp = nextFrag.getCreationTime();
							}
							else
							{
								break;
							}
						}
						
						// Expired?
						boolean expired = (System.currentTimeMillis() - highestTimestamp) > transport.getCfg().packetBufferExpiryTime;
							
						if(expired)
						{
							// The group leaves the buffer whether or not it is complete.
							removeFromPacketBuffer(frags);

							// Flush to dispatcher or delete frags
							if(frags.size() == expectedFrags)
							{
								if (log.isDebugEnabled()) log.debug("Dispatching expired fragment from packet buffer. FragId: " + fragId);
								RDPacket fullPacket = FragManager.rebuildPacket(frags);
								
								// Jumping lowestSeqId past the last fragment skips any missing
								// lower IDs. Those packets will be discarded as stale if they
								// arrive later.
								this.lowestSeqId = frags.get(frags.size() - 1).getSeqId() + 1;
								dispatchPacket(fullPacket, frags.size());
							}
							else
							{
								// An incomplete group is dropped, and lowestSeqId stays where it
								// was.
								if (log.isDebugEnabled()) log.debug("Removing " + frags.size() + " incomplete frag(s) with id: " + fragId);
							}
						}
					}
					else if(isExpired(packet))
					{
						if (log.isDebugEnabled()) log.debug("Dispatching expired packet from buffer. Id: " + seqId);
						
						packetBuffer.remove(seqId);
						// Moves the expected id past the released packet, e.g. releasing 12 sets
						// lowestSeqId to 13, so any lower id that arrives later is discarded.
						this.lowestSeqId = seqId+1;
						
						dispatchPacket(packet);
					}
				}
			}
			catch(Exception ex)
			{
				log.warn("Unexpected error", ex);
			}
			finally
			{
				this.channelLock.unlock();
			}

			try
			{
				// The lock is released before this pause, which leaves a window for dataReceived
				// to take it.
				Thread.sleep(BUFFER_CLEANER_LOOP_PAUSE);
			}
			catch (InterruptedException e)
			{}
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
		// Returns the map's live key set.
		return this.unAckedById.keySet();
	}
	
	@Override
	public List<String> getBufferDump()
	{
		// Returns an unmodifiable list of string forms taken when the method is called.
		return this.packetBuffer.values().stream().map(RDPacket::toString).collect(Collectors.toUnmodifiableList());
	}
	
	@Override
	public List<String> getUnAckedDump()
	{
		return this.unAckedById.values().stream().map(UnAcked::toString).collect(Collectors.toUnmodifiableList());
	}
	
	@Override
	public List<String> getFragBufferDump()
	{
		return this.fragManager.getFragBufferDump();
	}
	
	private void removeFromPacketBuffer(List<RDPacket> packets)
	{
		for(RDPacket item : packets)
		{
			this.packetBuffer.remove(item.getSeqId());
		}
	}
}
