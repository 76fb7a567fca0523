/*
 * Hands one session's incoming TCP and UDP data to the IOHandler on a single virtual thread that
 * the constructor starts. Callers add items without blocking. The thread takes them one at a time,
 * in queue order, and calls the handler method that matches each item's subtype. destroy
 * interrupts that thread, which ends its loop.
 */
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.SequencedInData;
import com.smartfoxserver.bitswarm.data.SequencedInTCPData;
import com.smartfoxserver.bitswarm.data.SequencedInUDPData;
import com.smartfoxserver.bitswarm.io.IOHandler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IncomingSeqProcessor implements ISeqProcessor
{
	private static final int MAX_QUEUE_SIZE = 300;

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final ISession session;
	private final BlockingQueue<SequencedInData> buffers;
	private final Thread  processor;
	private final IOHandler ioHandler;
	private boolean isAlive=false;

	public IncomingSeqProcessor(ISession session, IOHandler ioHandler)
	{
		this.ioHandler = ioHandler;
		this.session=session;
		// The queue holds at most 300 items; once that many are waiting, enqueue returns false
		// instead of blocking.
		buffers = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
		processor = Thread.ofVirtual().start(this::process);
	}

	private void process()
	{
		isAlive = true;

		while(isAlive)
		{
			try
			{
				// take blocks until an item arrives; an interrupt while waiting throws
				// InterruptedException, which ends the loop.
				SequencedInData seqData = buffers.take();

				// Items of any other subtype are taken from the queue and dropped without a
				// handler call.
				if (seqData instanceof SequencedInTCPData)
					ioHandler.onTCPRead(this.session, ((SequencedInTCPData)seqData).getBuff());
				else if (seqData instanceof SequencedInUDPData)
					ioHandler.onUDPRead(this.session, ((SequencedInUDPData)seqData).getDatagram());
			}
			catch (InterruptedException ie)
			{
				break;
			}
			catch (Throwable t)
			{
				// Catching Throwable here means one failing handler call does not stop the thread
				// from handling the rest of the session's data.
				log.warn("Error procesing incoming data: " + t + ", " + this.session);
			}
		}

		isAlive = false;
		if (log.isDebugEnabled()) log.debug("InSeqProcessor shuts down: " + session.toString());
	}

	@Override
	public boolean enqueue(SequencedInData seqData)
	{
		return buffers.offer(seqData);
	}

	@Override
	public void destroy()
	{
		processor.interrupt();
	}

	@Override
	public int getQueueSize() {
		return buffers.size();
	}
}
