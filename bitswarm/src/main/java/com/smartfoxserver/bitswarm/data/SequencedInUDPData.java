package com.smartfoxserver.bitswarm.data;

/**
 * Container for a fully received datagram, ready for protocol codec decoding and subsequent processing. 
 * <p/>
 * 
 * This implementation wraps a {@code byte[]} read from a UDP connection.
 *
 * @see SequencedInData
 * @see SequencedInTCPData
 */
public class SequencedInUDPData extends SequencedInData
{
	/**
	 * Holds the array as passed in; changes made by the caller stay visible here.
	 */
	private byte[] datagram;
	
	public SequencedInUDPData(byte[] datagram)
	{
		this.datagram = datagram;
	}
	
	public byte[] getDatagram() 
	{
		return this.datagram;
	}
}
