/*
 * Holds an incoming message's metadata for processing, abstracting whether it came over TCP or
 * UDP. The no-argument constructor defaults to TCP and non-raw, while the packet constructor
 * copies the transport type, sender, encryption flag, UDP address, UDP channel and raw flag from
 * an IPacket. Both constructors stamp the request with System.nanoTime(), and every other field
 * can be replaced through its setter afterwards.
 */
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.data.MessagePriority;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Collects input message data in a request object, making abstraction over the internal protocol used to receive them.
 *
 * @see IRequest
 */
public final class Request extends AbstractEngineMessage implements IRequest
{

	private ISession sender;
	private TransportType type;
	/**
	 * Neither constructor copies a priority from the packet, so every request starts as NORMAL
	 * until setPriority is called.
	 */
	private MessagePriority priority = MessagePriority.NORMAL;
	private long timeStamp;
	private SocketAddress udpAddress;
	private DatagramChannel udpChannel;

	private boolean encrypted;
	private boolean raw;

	public Request()
	{
		type = TransportType.TCP;
		raw = false;
		// System.nanoTime() is not wall-clock time, so this value is only meaningful when compared
		// with another nanoTime reading, such as another request's timestamp.
		timeStamp = System.nanoTime();
	}

	/**
	 * Only the fields listed below are copied; the packet's payload, attributes, controller id and
	 * action id are not carried over by this constructor.
	 */
	public Request(IPacket packet)
	{
		type = packet.getTransportType();
		sender = packet.getSender();
		encrypted = packet.isEncrypted();

		udpAddress = packet.getUdpAddress();
		udpChannel = packet.getUdpChannel();

		raw = packet.isRaw();
		timeStamp = System.nanoTime();
	}

	@Override
	public ISession getSender()
	{
		return sender;
	}

	@Override
	public TransportType getTransportType()
	{
		return type;
	}

	@Override
	public void setSender(ISession session)
	{
		this.sender = session;
	}

	@Override
	public void setTransportType(TransportType type)
	{
		this.type = type;
	}

	/**
	 * @return the priority
	 */
	@Override
	public MessagePriority getPriority()
	{
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	@Override
	public void setPriority(MessagePriority priority)
	{
		this.priority = priority;
	}

	/**
	 * @return the timeStamp
	 */
	@Override
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	@Override
	public void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	@Override
	public boolean isTcp()
	{
		if (this.type == TransportType.TCP)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isUdp()
	{
		// Any type other than TCP counts as UDP, so a request whose type was set to null reports
		// isUdp() as true.
		return !isTcp();
	}

	@Override
	public SocketAddress getUdpAddress()
	{
		return this.udpAddress;
	}

	@Override
	public void setUdpAddress(SocketAddress value)
	{
		this.udpAddress = value;
	}

	@Override
	public DatagramChannel getUdpChannel()
	{
		return this.udpChannel;
	}

	@Override
	public void setUdpChannel(DatagramChannel value)
	{
		this.udpChannel = value;
	}

	@Override
	public boolean isEncrypted()
	{
		return this.encrypted;
	}

	@Override
	public void setEncrypted(boolean value)
	{
		this.encrypted = value;
	}

	@Override
	public boolean isRaw()
	{
		return this.raw;
	}

	@Override
	public void setRaw(boolean value)
	{
		this.raw = value;
	}

	@Override
	public String toString()
	{
		return String.format("[Req Type: %s, Sender: %s]", type, sender);
	}
}
