/*
 * Tests IncomingSeqProcessor, which passes queued TCP and UDP input to an IOHandler on a thread
 * other than the caller's. The stub handler records each read in handled, throws on "fail" and
 * parks on "block" until the latch release opens. Parking the worker lets a test fill the queue
 * while nothing drains it. take waits up to three seconds and returns null on timeout, and each
 * test destroys its processor in finally.
 */
package com.smartfoxserver.bitswarm.sessions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.data.SequencedInTCPData;
import com.smartfoxserver.bitswarm.data.SequencedInUDPData;
import com.smartfoxserver.bitswarm.io.IOHandler;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IncomingSeqProcessorTest
{
	/**
	 * A blocking queue, because the handler adds from the processor's thread while the test reads
	 * from its own.
	 */
	private final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
	/**
	 * Opened once, by refusesInputPastItsQueueLimit, to let the parked "block" read finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** The caller's handler: records what it reads; "fail" throws, "block" waits for release. */
	private final IOHandler handler = new IOHandler()
	{
		public void onTCPRead(ISession session, ByteBuffer buff)
		{
			// array() is the whole backing array, which here is exactly the message, because each
			// buffer comes from ByteBuffer.wrap on its bytes.
			String text = new String(buff.array());
			if (text.equals("fail"))
				throw new IllegalStateException(text);
			handled.add("tcp " + text);
		}

		public void onUDPRead(ISession session, byte[] datagram)
		{
			try
			{
				if (new String(datagram).equals("block"))
					release.await();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag, which is cleared when await throws.
				Thread.currentThread().interrupt();
			}
			handled.add("udp " + new String(datagram));
		}
	};

	private final ISession session = new Session(SessionType.TCP);

	@Test
	void handsInputOnInArrivalOrderPastAFailure() throws Exception
	{
		IncomingSeqProcessor processor = new IncomingSeqProcessor(session, handler);

		try
		{
			processor.enqueue(new SequencedInTCPData(ByteBuffer.wrap("a".getBytes())));
			processor.enqueue(new SequencedInUDPData("b".getBytes()));
			processor.enqueue(new SequencedInTCPData(ByteBuffer.wrap("fail".getBytes())));
			processor.enqueue(new SequencedInTCPData(ByteBuffer.wrap("c".getBytes())));

			// "tcp c" still arrives right after "udp b", so the exception from "fail" stops
			// neither the worker nor the arrival order of mixed TCP and UDP input.
			assertEquals(List.of("tcp a", "udp b", "tcp c"), List.of(take(), take(), take()));
		}
		finally
		{
			processor.destroy();
		}
	}

	@Test
	void refusesInputPastItsQueueLimit() throws Exception
	{
		IncomingSeqProcessor processor = new IncomingSeqProcessor(session, handler);

		try
		{
			processor.enqueue(new SequencedInUDPData("block".getBytes()));
			// Waits until the worker has taken "block" and is parked in the handler, so every
			// later enqueue stays in the queue.
			while (processor.getQueueSize() > 0)
				Thread.sleep(5);

			// With the worker parked, 300 items are accepted and the 301st is refused with false.
			for (int i = 0; i < 300; i++)
				assertTrue(processor.enqueue(new SequencedInUDPData(("" + i).getBytes())));
			assertFalse(processor.enqueue(new SequencedInUDPData("one too many".getBytes())));

			// Once the latch opens, "block" is the first read recorded.
			release.countDown();
			assertEquals("udp block", take());
		}
		finally
		{
			processor.destroy();
		}
	}

	private String take() throws InterruptedException
	{
		return handled.poll(3, TimeUnit.SECONDS);
	}
}
