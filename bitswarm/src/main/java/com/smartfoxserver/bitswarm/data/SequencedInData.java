package com.smartfoxserver.bitswarm.data;

/**
 * Base class for incoming data, with one concrete implementation for data read from TCP sockets and one for data
 * read from datagram channels.
 *
 * @see SequencedInTCPData
 * @see SequencedInUDPData
 */
public abstract class SequencedInData
{
}
