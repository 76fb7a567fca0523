/*
 * Tests the outgoing path, where a Response goes through BitSwarmEngine.write into session packet
 * queues. Also tests a Request built from a Packet, and a PacketQueue's size limit and policy.
 * Sessions come from the singleton engine's session manager but are never added to it, so tests
 * share only the engine's scheduler.
 */
package com.smartfoxserver.bitswarm.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.Packet;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;
import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.PacketQueue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ResponseTest
{
	private final BitSwarmEngine engine = BitSwarmEngine.getInstance();

	@Test
	void writeQueuesAPacketOnEachRecipientAndSkipsAFullQueue()
	{
		ISession full = engine.getSessionManager().createBlueBoxSession();
		ISession first = engine.getSessionManager().createBlueBoxSession();
		ISession second = engine.getSessionManager().createBlueBoxSession();
		// A limit of 0 makes the first put fail, so write logs this recipient, skips it and goes
		// on to the next.
		full.getPacketQueue().setMaxSize(0);

		Response response = new Response("ctrl", "id");
		response.setContent("payload");
		response.setTransportType(TransportType.UDP_RELIABLE);
		response.setRecipients(List.of(full, first, second));
		response.write();

		assertTrue(full.getPacketQueue().isEmpty());
		IPacket packet = first.getPacketQueue().take();
		assertEquals("payload", packet.getData());
		assertEquals(TransportType.UDP_RELIABLE, packet.getTransportType());
		// The packet keeps the whole recipient list, including the skipped full session.
		assertEquals(List.of(full, first, second), packet.getRecipients());
		// Both queues hold the very same packet instance, not copies.
		assertSame(packet, second.getPacketQueue().take());
	}

	@Test
	void delayedWriteQueuesLater() throws Exception
	{
		ISession session = engine.getSessionManager().createBlueBoxSession();
		Response response = new Response();
		response.setRecipients(session);
		response.write(200, TimeUnit.MILLISECONDS);

		assertTrue(session.getPacketQueue().isEmpty());
		// 600 ms leaves a wide margin over the 200 ms delay, so a slow scheduler thread does not
		// make the count check fail.
		Thread.sleep(600);
		assertEquals(1, session.getPacketQueue().getSize());
	}

	@Test
	void requestTakesThePacketsTransportAndSender()
	{
		ISession sender = engine.getSessionManager().createBlueBoxSession();
		Packet packet = new Packet();
		packet.setTransportType(TransportType.UDP_RAW);
		packet.setSender(sender);
		packet.setEncrypted(true);
		packet.setUdpAddress(new InetSocketAddress("127.0.0.1", 9933));

		Request request = new Request(packet);

		assertSame(sender, request.getSender());
		assertTrue(request.isUdp() && request.isEncrypted());
		assertEquals(packet.getUdpAddress(), request.getUdpAddress());
	}

	@Test
	void packetQueueKeepsItsLimitAndAppliesItsPolicy() throws Exception
	{
		PacketQueue queue = new PacketQueue(2);
		Packet rejected = new Packet();
		// The policy runs before the queue adds the packet, so the refused put leaves the size at
		// 1.
		queue.setPacketQueuePolicy((IPacketQueue q, IPacket p) -> {
			if (p == rejected)
				throw new MessageQueueFullException();
		});
		Packet a = new Packet(), b = new Packet();

		queue.put(a);
		assertThrows(MessageQueueFullException.class, () -> queue.put(rejected));
		queue.put(b);
		// This put fails on the limit of 2, not on the policy; 2 of 2 packets is 100 percent.
		assertThrows(MessageQueueFullException.class, () -> queue.put(new Packet()));
		assertEquals(100f, queue.getPercentageUsed());

		// take removes the oldest packet first, and peek leaves b in the queue.
		assertSame(a, queue.take());
		assertSame(b, queue.peek());
	}
}
