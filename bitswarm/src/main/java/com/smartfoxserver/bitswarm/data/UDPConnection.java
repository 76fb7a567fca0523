package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.rdp.ITransport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Holds a DatagramChannel, the remote SocketAddress and the ITransport of a UDP connection together
 */
public class UDPConnection
{
    private DatagramChannel channel;
    private SocketAddress address;
    private ITransport rdpTx;

    /**
     * Volatile so a time stamped by one thread is visible to a thread running isExpired without
     * locking.
     */
    private volatile long lastReceivedPacketTime;
    /**
     * Starts true in the constructor and only ever goes to false; nothing here sets it back.
     */
    private volatile boolean valid;

    public UDPConnection(DatagramChannel channel, SocketAddress address, ITransport transport)
    {
        this.channel = channel;
        this.address = address;
        this.rdpTx = transport;
        this.valid = true;

        // Stamped at creation so a new connection is not seen as expired before its first packet.
        updateLastReceivedPacketTime();
    }

    public DatagramChannel getChannel()
    {
        return this.channel;
    }

    public SocketAddress getAddress()
    {
        return this.address;
    }

    public ITransport getRdpTx()
    {
        return rdpTx;
    }

    public int getLocalPort() throws IOException
    {
        // Requires a bound channel whose local address is an InetSocketAddress; otherwise the cast
        // or getPort() call fails.
        return ((InetSocketAddress) channel.getLocalAddress()).getPort();
    }

    public int getRemotePort()
    {
        // The remote address given at construction must be an InetSocketAddress for this cast to
        // succeed.
        return ((InetSocketAddress) address).getPort();
    }

    /**
     * Updates the timestamp of the connection instance to use in later check, to identify stalled connections.
     */
    public void updateLastReceivedPacketTime()
    {
        lastReceivedPacketTime = System.currentTimeMillis();
    }

    /**
     * @return whether the connection is still valid, or it has been invalidated
     */
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Marks the connection as no longer valid.
     */
    public void invalidate()
    {
        this.valid = false;
    }

    /**
     * Checks the connection timeout by comparing it with a {@code maxSeconds} value
     *
     * @return {@code true} if the elapsed time since the last received packet from this connection exceeds {@code maxSeconds}
     */
    public boolean isExpired(int maxSeconds)
    {
        // Integer division truncates, e.g. 2999 ms gives 2 s; with maxSeconds 2, expiry needs at
        // least 3000 ms because the test is strictly greater.
        long elapsedSecs = ((System.currentTimeMillis() - lastReceivedPacketTime) / 1000);
        if (elapsedSecs > maxSeconds)
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return address.toString();
    }
}
