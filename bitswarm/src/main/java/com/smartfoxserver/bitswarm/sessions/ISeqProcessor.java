package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.SequencedInData;

/**
 * Hands one session's input to its handler in arrival order.
 */
public interface ISeqProcessor
{
	boolean enqueue(SequencedInData seqData);

	void destroy();

	int getQueueSize();
}
