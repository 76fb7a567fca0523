/*
 * Tests RDPTransport without sockets. Two linked Peer objects hand each outgoing byte array to a
 * single-thread wire executor, which calls the other transport's dataReceived, so datagrams arrive
 * in the order they were sent. A test can swap a peer's drop predicate to discard some data
 * datagrams or hold them back by sequence id, then release them late. Results are read from the
 * receiving peer's inbox with a timeout. stop destroys every transport and executor after each
 * test, so no timer or retransmission leaks into the next one.
 */
package com.smartfoxserver.bitswarm.rdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.qos.FastDelivery;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RDPTransportTest
{
	private final ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
	private final List<Peer> peers = new ArrayList<>();

	/**
	 * One transport, what it received, and the wire to the other peer, which may drop or hold what
	 * this peer sends.
	 */
	private final class Peer
	{
		final RDPTransport tx;
		final EndPoint self;
		/**
		 * ISO_8859_1 maps each byte to one char and back, so any payload round-trips exactly as a
		 * String.
		 */
		final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
		/**
		 * One thread per direction keeps deliveries in send order, so reordering comes only from
		 * released held datagrams.
		 */
		final ExecutorService wire = Executors.newSingleThreadExecutor();
		final List<byte[]> held = new ArrayList<>();
		/**
		 * Volatile because the test thread replaces it while the transport's threads may be
		 * calling it from the outgoing handler.
		 */
		volatile Predicate<byte[]> drop = d -> false;
		Peer other;

		Peer(TransportConfig cfg, int port)
		{
			tx = new RDPTransport(cfg);
			// The channel is null and the port is arbitrary, because self is only an identity
			// handed to dataReceived and used as a sendData destination.
			self = new EndPoint(null, new InetSocketAddress("127.0.0.1", port));
			tx.setOutgoingDataHandler((data, dest, mode) -> {
				if (!drop.test(data))
					deliver(data);
			});
			tx.setIncomingDataHandler((data, sender, mode) -> inbox.add(new String(data, StandardCharsets.ISO_8859_1)));
		}

		void deliver(byte[] data)
		{
			// Passes self as the sender, so acks and pongs from the other transport come back
			// through its outgoing handler to this peer.
			wire.execute(() -> other.tx.dataReceived(data, self));
		}

		void send(TxpMode mode, String... texts)
		{
			for (String text : texts)
				tx.sendData(text.getBytes(StandardCharsets.ISO_8859_1), mode, other.self);
		}

		/** Drops the first transmission of a data packet, holding it for a later release. */
		void holdOnce(int seqId)
		{
			AtomicBoolean done = new AtomicBoolean();
			// compareAndSet makes the predicate match only once, and held.add returns true, so
			// that first copy is both dropped and kept; retransmissions with the same id then pass
			// through.
			drop = d -> isData(d) && seqId(d) == seqId && done.compareAndSet(false, true) && held.add(d);
		}

		List<String> take(int count) throws InterruptedException
		{
			List<String> got = new ArrayList<>();

			while (got.size() < count)
			{
				// On a 3 second timeout it returns the partial list, so assertEquals reports the
				// shortfall instead of hanging.
				String item = inbox.poll(3, TimeUnit.SECONDS);
				if (item == null)
					break;
				got.add(item);
			}

			return got;
		}
	}

	private static boolean isData(byte[] d)
	{
		// not ack, not ping, not raw
		return (d[0] & 0x28) == 0 && (d[0] & 0xC0) != 0;
	}

	private static int seqId(byte[] d)
	{
		// the frag header comes before the seqId
		return ByteBuffer.wrap(d, (d[0] & 0x10) != 0 ? 5 : 1, 4).getInt();
	}

	private Peer[] link(TransportConfig cfg)
	{
		// Both peers share one config and the test's virtual-thread pool.
		cfg.threadPool = pool;
		Peer a = new Peer(cfg, 1001);
		Peer b = new Peer(cfg, 1002);
		a.other = b;
		b.other = a;
		// Transports start only after both other links are set, because deliver dereferences
		// other.
		a.tx.init();
		b.tx.init();
		peers.add(a);
		peers.add(b);
		return new Peer[] { a, b };
	}

	private Peer[] link(int reliableImpl)
	{
		TransportConfig cfg = new FastDelivery();
		cfg.reliableImpl = reliableImpl;
		// long enough that no reordered packet is flushed before its predecessor is recovered
		cfg.packetBufferExpiryTime = 2000;
		return link(cfg);
	}

	@AfterEach
	void stop()
	{
		for (Peer peer : peers)
		{
			peer.tx.destroy();
			peer.wire.shutdownNow();
		}
		pool.shutdownNow();
	}

	@Test
	void everyModeDeliversBothWays() throws Exception
	{
		Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);

		for (TxpMode mode : TxpMode.values())
		{
			p[0].send(mode, "A " + mode);
			p[1].send(mode, "B " + mode);
		}

		// The single wire thread keeps the modes in send order, so the expected list follows
		// TxpMode.values().
		assertEquals(List.of("A RAW_UDP", "A UNRELIABLE_ORDERED", "A RELIABLE_ORDERED"), p[1].take(3));
		assertEquals(List.of("B RAW_UDP", "B UNRELIABLE_ORDERED", "B RELIABLE_ORDERED"), p[0].take(3));
	}

	/**
	 * Impl 1 resends on its timers, impl 2 only when later traffic reaches the sender, impl 3 on the
	 * receiver's NACK.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3 })
	void reliableImplReordersLateAndRecoversDropped(int impl) throws Exception
	{
		Peer[] p = link(impl);
		Peer a = p[0], b = p[1];

		a.holdOnce(1);
		a.send(TxpMode.RELIABLE_ORDERED, "m0", "m1", "m2");
		// Releasing the held m1 after m2 has gone out makes it arrive late, so b must hold m2
		// until the gap is filled, and must ignore any retransmitted m1.
		a.deliver(a.held.get(0));
		assertEquals(List.of("m0", "m1", "m2"), b.take(3));

		// Sequence ids go on across calls, so m3, m4 and m5 have the ids 3, 4 and 5.
		a.holdOnce(4);
		a.send(TxpMode.RELIABLE_ORDERED, "m3", "m4", "m5");

		if (impl == TransportConfig.ReliableImpl.ACK_PASSIVE)
		{
			// Under ACK_PASSIVE, m5 is stuck behind the missing m4 until m6 produces the traffic
			// that leads to the resend.
			assertEquals(List.of("m3"), b.take(1));
			Thread.sleep(300);
			assertTrue(b.inbox.isEmpty(), "nothing is resent without traffic");
			a.send(TxpMode.RELIABLE_ORDERED, "m6");
			assertEquals(List.of("m4", "m5", "m6"), b.take(3));
		}
		else
			assertEquals(List.of("m3", "m4", "m5"), b.take(3));
	}

	@Test
	void fragmentsReassembleAfterALossAndStayWithinTheLimit() throws Exception
	{
		Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);
		TransportConfig cfg = p[0].tx.getCfg();
		// Longer than three MTUs, so the message is split into fragments, and the datagram with
		// sequence id 1 has its first transmission dropped.
		String payload = "x".repeat(cfg.mtu * 3) + "y".repeat(100);

		p[0].holdOnce(1);
		p[0].send(TxpMode.RELIABLE_ORDERED, payload);
		assertEquals(List.of(payload), p[1].take(1));

		// With an mtu of 1000 and 10 fragments the cap is 10000 bytes, and this payload is 10001,
		// so sendData throws.
		assertThrows(RDPException.class, () -> p[0].send(TxpMode.RELIABLE_ORDERED, "z".repeat(cfg.mtu * cfg.maxFragments + 1)));
	}

	/**
	 * A fragmented packet whose predecessor is lost for good is flushed on expiry: by impl 1 on its
	 * timer, by impls 2 and 3 when a datagram arrives, here a duplicate.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2, 3 })
	void expiredFragmentsAreDeliveredAndTheNextPacketFollowsAtOnce(int impl) throws Exception
	{
		TransportConfig cfg = new FastDelivery();
		cfg.reliableImpl = impl;
		// 600 ms of expiry against an 800 ms sleep guarantees the buffered packet has expired
		// before the duplicate arrives.
		cfg.packetBufferExpiryTime = 600;
		Peer[] p = link(cfg);
		Peer a = p[0], b = p[1];
		String payload = "f".repeat(cfg.mtu + 10);
		List<byte[]> sent = new CopyOnWriteArrayList<>();
		// Records every outgoing datagram, and drops every transmission with sequence id 0, so
		// "lost" never arrives.
		a.drop = d -> {
			sent.add(d);
			return isData(d) && seqId(d) == 0;
		};

		a.send(TxpMode.RELIABLE_ORDERED, "lost", payload);
		Thread.sleep(800);
		// A copy of the already delivered sequence id 1 is sent again, which gives impls 2 and 3
		// an arrival on which to check for expiry.
		a.deliver(sent.stream().filter(d -> isData(d) && seqId(d) == 1).findFirst().get());
		assertEquals(List.of(payload), b.take(1));

		a.send(TxpMode.RELIABLE_ORDERED, "next");
		// After the flush the receiver no longer waits for id 0, so "next" must arrive within 300
		// ms rather than after another expiry.
		assertEquals("next", b.inbox.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	void directBuffersCarryEveryModeAndAResentFragmentedPacket() throws Exception
	{
		// Buffers.useHeap is static, and the finally block restores it so other tests keep using
		// heap buffers.
		Buffers.useHeap = false;

		try
		{
			Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);
			String payload = "d".repeat(p[0].tx.getCfg().mtu + 10);

			p[0].send(TxpMode.RAW_UDP, "raw");
			p[0].send(TxpMode.UNRELIABLE_ORDERED, "unreliable");
			p[0].holdOnce(0);
			p[0].send(TxpMode.RELIABLE_ORDERED, "reliable", payload);

			assertEquals(List.of("raw", "unreliable", "reliable", payload), p[1].take(4));
		}
		finally
		{
			Buffers.useHeap = true;
		}
	}

	@Test
	void unreliableDropsALatePacket() throws Exception
	{
		Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);

		p[0].holdOnce(0);
		p[0].send(TxpMode.UNRELIABLE_ORDERED, "u0", "u1");
		// u0 now arrives after u1; an ordered but unreliable receiver drops it, so the list is u1,
		// u2 and not u1, u0.
		p[0].deliver(p[0].held.get(0));
		p[0].send(TxpMode.UNRELIABLE_ORDERED, "u2");

		assertEquals(List.of("u1", "u2"), p[1].take(2));
	}

	@Test
	void pingIsAnsweredAndMeasured() throws Exception
	{
		Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);
		CountDownLatch pinged = new CountDownLatch(1);
		p[1].tx.setIncomingPingCallback(sender -> pinged.countDown());

		// -1 means no pong has been measured yet.
		assertEquals(-1, p[0].tx.getAverageUnreliableRTT());
		p[0].tx.sendPing(p[1].self);
		assertTrue(pinged.await(3, TimeUnit.SECONDS));

		// pinged as a caller does, periodically: a pong that beats the send time stamp is not measured
		long deadline = System.currentTimeMillis() + 3000;
		while (p[0].tx.getAverageUnreliableRTT() < 0 && System.currentTimeMillis() < deadline)
		{
			p[0].tx.sendPing(p[1].self);
			Thread.sleep(20);
		}
		assertTrue(p[0].tx.getAverageUnreliableRTT() >= 0);
	}

	@Test
	void exhaustedRetransmissionsRaiseTheReliableError() throws Exception
	{
		TransportConfig cfg = new FastDelivery();
		// Every data datagram is dropped, so nothing is ever acked, retransmissions run out and
		// the error callback fires.
		cfg.triggerReliableErrors = true;
		Peer[] p = link(cfg);
		CountDownLatch failed = new CountDownLatch(1);
		p[0].tx.setReliableErrorCallback(failed::countDown);
		p[0].drop = RDPTransportTest::isData;
		// The retransmission count is static and shared by all transports, so the check compares
		// against the value before the send, not against zero.
		long rtxBefore = RDPTransport.getRtxCount();

		p[0].send(TxpMode.RELIABLE_ORDERED, "lost");

		assertTrue(failed.await(3, TimeUnit.SECONDS));
		assertTrue(RDPTransport.getRtxCount() > rtxBefore);
	}

	@Test
	void statisticsCountTraffic() throws Exception
	{
		Peer[] p = link(TransportConfig.ReliableImpl.ACK_ACTIVE);
		StatsManager stats = new StatsManager(Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory()));
		long outBefore = RDPTransport.getOutPacketCount();
		long inBefore = RDPTransport.getInPacketCount();
		Thread.sleep(200);

		p[0].send(TxpMode.RAW_UDP, "r0", "r1", "r2");
		p[1].take(3);

		// The packet counters are static and include traffic from other transports, so only the
		// increase is checked.
		assertTrue(RDPTransport.getOutPacketCount() - outBefore >= 3);
		assertTrue(RDPTransport.getInPacketCount() - inBefore >= 3);
		long deadline = System.currentTimeMillis() + 3000;
		// Polls for up to 3 seconds, because StatsManager catches up with the traffic only on its
		// own scheduler.
		while (stats.getPacketsOut() < 3 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(stats.getPacketsOut() >= 3);
	}
}
