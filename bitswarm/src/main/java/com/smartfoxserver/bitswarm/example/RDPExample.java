/*
 * Runs two RDP transports against each other over real loopback UDP sockets and prints what each
 * one receives. Each transport's outgoing handler sends through its own channel. A pool task per
 * channel receives datagrams and passes each one to dataReceived, so the transport sees only byte
 * arrays and end points. After one send in each mode, a payload of more than three MTUs tests
 * fragmentation, and pings fill in the RTT averages before everything is shut down.
 */
package com.smartfoxserver.bitswarm.example;

import com.smartfoxserver.bitswarm.rdp.RDPTransport;
import com.smartfoxserver.bitswarm.rdp.TransportConfig;
import com.smartfoxserver.bitswarm.rdp.TxpMode;
import com.smartfoxserver.bitswarm.rdp.data.EndPoint;
import com.smartfoxserver.bitswarm.rdp.qos.FastDelivery;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two RDP transports over loopback UDP: each sends in every mode, then a payload bigger than the
 * MTU and a ping.
 */
public class RDPExample
{
	public static void main(String[] args) throws Exception
	{
		ExecutorService pool = Executors.newVirtualThreadPerTaskExecutor();
		// Port 0 lets the OS choose a free port, which is read back with getLocalAddress to build
		// the end points.
		DatagramChannel chanA = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		DatagramChannel chanB = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		RDPTransport txA = start("A", chanA, pool);
		RDPTransport txB = start("B", chanB, pool);
		// An end point pairs the channel to send on with the other peer's address.
		EndPoint toB = new EndPoint(chanA, chanB.getLocalAddress());
		EndPoint toA = new EndPoint(chanB, chanA.getLocalAddress());

		for (TxpMode mode : TxpMode.values())
		{
			txA.sendData(("A says hello in " + mode).getBytes(StandardCharsets.UTF_8), mode, toB);
			txB.sendData(("B says hello in " + mode).getBytes(StandardCharsets.UTF_8), mode, toA);
		}

		// With an mtu of 1000 this is 3100 bytes, more than three MTU-sized pieces, so it must be
		// fragmented.
		byte[] big = new byte[txA.getCfg().mtu * 3 + 100];
		Arrays.fill(big, (byte) 'x');
		txA.sendData(big, TxpMode.RELIABLE_ORDERED, toB);

		// Pings go out periodically; the first pong may beat the send time stamp and go unmeasured
		for (int i = 0; i < 3; i++)
		{
			txA.sendPing(toB);
			Thread.sleep(200);
		}

		System.out.println("A: ping RTT " + txA.getAverageUnreliableRTT() + " ms, reliable RTT " + txA.getAverageReliableRTT() + " ms");

		// Closing a channel makes its blocked receive throw, and the loop's isOpen check then ends
		// the receiving task.
		txA.destroy();
		txB.destroy();
		chanA.close();
		chanB.close();
		pool.shutdown();
	}

	private static RDPTransport start(String name, DatagramChannel channel, ExecutorService pool)
	{
		TransportConfig cfg = new FastDelivery();
		cfg.threadPool = pool;
		RDPTransport tx = new RDPTransport(cfg);

		tx.setOutgoingDataHandler((data, dest, mode) -> {
			try
			{
				channel.send(ByteBuffer.wrap(data), dest.address());
			}
			catch (IOException e)
			{
				System.out.println(name + ": send failed, " + e);
			}
		});

		tx.setIncomingDataHandler((data, sender, mode) -> {
			// Payloads over 100 bytes print as a byte count, so the big one does not flood the
			// output.
			String text = data.length > 100 ? data.length + " bytes" : new String(data, StandardCharsets.UTF_8);
			System.out.println(name + " got (" + mode + "): " + text);
		});

		tx.setIncomingPingCallback(sender -> System.out.println(name + " got a ping from " + sender));
		tx.init();

		pool.execute(() -> {
			// DatagramChannel.receive silently drops whatever part of a datagram does not fit in
			// these 2048 bytes.
			ByteBuffer buff = ByteBuffer.allocate(2048);

			while (channel.isOpen())
			{
				try
				{
					buff.clear();
					InetSocketAddress sender = (InetSocketAddress) channel.receive(buff);
					buff.flip();
					// The bytes are copied out because the buffer is cleared and reused on the
					// next pass.
					byte[] bytes = new byte[buff.remaining()];
					buff.get(bytes);
					tx.dataReceived(bytes, new EndPoint(channel, sender));
				}
				catch (IOException e)
				{
					// closed
				}
			}
		});

		return tx;
	}
}
