package com.smartfoxserver.bitswarm.data;

import java.nio.ByteBuffer;

/**
 * Container for a fully received message, ready for protocol codec decoding and subsequent processing. <br>
 * This implementation wraps a {@link ByteBuffer} instance read from a TCP connection.
 *
 * @see SequencedInData
 * @see SequencedInUDPData
 */
public class SequencedInTCPData extends SequencedInData
{
	/**
	 * Holds the buffer as passed in; reader and caller share the same position and limit.
	 */
	private ByteBuffer buff;
	
	public SequencedInTCPData(ByteBuffer buff)
	{
		this.buff = buff;
	}
	
	public ByteBuffer getBuff() 
	{
		return this.buff;
	}
}
