/*
 * Checks small helpers of the transport layer. It covers the TxpMode and TransportType mapping,
 * stack-trace text, the PacketLossState bands and the UDPMonitor packet timer. It also covers the
 * round-robin DatagramChannelCache and UDPConnection's silence expiry. Each test builds its own
 * objects, except UDPMonitor, which is a shared instance.
 */
package com.smartfoxserver.bitswarm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.core.datagram.DatagramChannelCache;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.data.UDPConnection;
import com.smartfoxserver.bitswarm.rdp.TxpMode;
import com.smartfoxserver.bitswarm.rdp.data.PacketLossState;
import com.smartfoxserver.bitswarm.util.debug.UDPMonitor;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

class UtilTest
{
	@Test
	void txUtilMapsModesBothWaysAndRejectsTcp()
	{
		// Each TxpMode survives a trip to TransportType and back.
		for (TxpMode mode : TxpMode.values())
			assertEquals(mode, TxUtil.getTxpMode(TxUtil.getTransportType(mode)));

		assertEquals(TransportType.UDP_RELIABLE, TxUtil.getTransportType(TxpMode.RELIABLE_ORDERED));
		// TCP has no TxpMode, so the reverse mapping throws.
		assertThrows(IllegalArgumentException.class, () -> TxUtil.getTxpMode(TransportType.TCP));
	}

	@Test
	void stackTraceFormatsOneFrameALine()
	{
		StackTraceElement frame = new StackTraceElement("a.B", "c", "B.java", 7);
		String nl = System.lineSeparator();

		// Each frame prints as class.method(file:line) followed by the platform line separator,
		// including after the last frame.
		assertEquals("a.B.c(B.java:7)" + nl + "a.B.c(B.java:7)" + nl, StackTrace.get(new StackTraceElement[] { frame, frame }));
		// getCurrent captures the caller's own stack, so the running test's method name appears in
		// it.
		assertTrue(StackTrace.getCurrent().contains("stackTraceFormatsOneFrameALine"));
	}

	@Test
	void packetLossBandsMeetAtTheirEdges()
	{
		// The points checked sit where bands meet, for example 9 gives MINIMAL and 10 gives
		// MODERATE; a negative value gives UNKNOWN.
		assertEquals(PacketLossState.UNKNOWN, PacketLossState.get(-1));
		assertEquals(PacketLossState.NONE, PacketLossState.get(0));
		assertEquals(PacketLossState.MINIMAL, PacketLossState.get(9));
		assertEquals(PacketLossState.MODERATE, PacketLossState.get(10));
		assertEquals(PacketLossState.HIGH, PacketLossState.get(40));
		assertEquals(PacketLossState.SEVERE, PacketLossState.get(70));
		// Every value from 0 to 200 inclusive lands in some band, so no value in that range gives
		// UNKNOWN.
		assertEquals(0, LongStream.rangeClosed(0, 200).filter(v -> PacketLossState.get(v) == PacketLossState.UNKNOWN).count());
	}

	@Test
	void udpMonitorTimesEachPacketOnce() throws Exception
	{
		UDPMonitor monitor = UDPMonitor.instance();
		monitor.addPacket(9933, 5);
		// The 5 ms pause makes the time measured for (9933, 5) greater than zero.
		Thread.sleep(5);

		assertTrue(monitor.getTime(9933, 5) > 0);
		// The first getTime consumes the entry, so a second read for the same key gives -1.
		assertEquals(-1, monitor.getTime(9933, 5));
		assertTrue(monitor.getAvg() > 0);
	}

	@Test
	void datagramChannelCacheHandsOutRoundRobin() throws Exception
	{
		// The cache holds up to three channels per port.
		DatagramChannelCache cache = new DatagramChannelCache(3);
		DatagramChannel[] channels = { DatagramChannel.open(), DatagramChannel.open(), DatagramChannel.open() };

		try
		{
			cache.addChannels(9933, channels);

			// Rotation starts at index 1, not 0: the calls return channels 1, 2 and 0, then wrap
			// to 1.
			assertSame(channels[1], cache.getChannelForPort(9933));
			assertSame(channels[2], cache.getChannelForPort(9933));
			assertSame(channels[0], cache.getChannelForPort(9933));
			assertSame(channels[1], cache.getChannelForPort(9933));
			// A port with no channels gives null rather than throwing.
			assertNull(cache.getChannelForPort(9934));
			assertTrue(cache.containsChannel(9933, channels[2]));
			assertFalse(cache.containsChannel(9934, channels[2]));

			// a port may hold fewer channels than the cache size
			cache.addChannels(9936, new DatagramChannel[] { channels[0], channels[1] });
			// With two channels the order is 1, 0, 1, so the rotation wraps at the number of
			// channels added, not at the cache size of 3.
			assertSame(channels[1], cache.getChannelForPort(9936));
			assertSame(channels[0], cache.getChannelForPort(9936));
			assertSame(channels[1], cache.getChannelForPort(9936));

			// A port already present is refused with IllegalStateException; four channels against
			// a cache size of 3 give IllegalArgumentException.
			assertThrows(IllegalStateException.class, () -> cache.addChannels(9933, channels));
			assertThrows(IllegalArgumentException.class, () -> cache.addChannels(9935, new DatagramChannel[4]));
		}
		finally
		{
			for (DatagramChannel channel : channels)
				channel.close();
		}
	}

	@Test
	void udpConnectionExpiresAfterSilence() throws Exception
	{
		// Bound to a free loopback port, so getLocalPort can be compared with the channel's real
		// port.
		try (DatagramChannel channel = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)))
		{
			UDPConnection conn = new UDPConnection(channel, new InetSocketAddress("127.0.0.1", 5000), null);
			// The connection is new, so it is not expired for a limit of 0.
			assertFalse(conn.isExpired(0));

			Thread.sleep(1050);
			// After 1050 ms of silence it counts as expired for a limit of 0 but not for 1.
			assertTrue(conn.isExpired(0));
			assertFalse(conn.isExpired(1));

			// Recording a received packet resets the silence, so it is no longer expired for 0.
			conn.updateLastReceivedPacketTime();
			assertFalse(conn.isExpired(0));
			assertEquals(5000, conn.getRemotePort());
			assertEquals(((InetSocketAddress) channel.getLocalAddress()).getPort(), conn.getLocalPort());
		}
	}
}
