/*
 * Carries one message through the engine: its payload, transport, recipients or sender, per-packet
 * attributes and UDP routing. BitSwarmEngine.write builds a single Packet and puts that same
 * instance on every recipient's queue, so a change made after queuing is seen through every queue.
 * All state is plain fields behind setters, and clone gives a shallow copy.
 */
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The engine's IPacket.
 */
public class Packet implements IPacket, Cloneable
{
	private Object data;
	/**
	 * TCP unless set; isTcp and isUdp are both derived from this one field.
	 */
	private TransportType transportType = TransportType.TCP;
	private MessagePriority priority = MessagePriority.NORMAL;
	private Collection<ISession> recipients;
	/**
	 * A non-null buffer is what makes isFragmented true.
	 */
	private byte[] fragmentBuffer;
	private ISession sender;
	/**
	 * Each new packet gets its own map, but clone shares it with the copy.
	 */
	private Map<String, Object> attributes = new HashMap<>();
	private String ownerNode;
	/**
	 * From System.nanoTime, so only the difference between two such values means anything; it is
	 * not a wall-clock time.
	 */
	private long creationTime = System.nanoTime();
	/**
	 * -1 while no size has been recorded.
	 */
	private int originalSize = -1;
	private byte controllerId;
	private short actionId;
	private SocketAddress udpAddress;
	private DatagramChannel udpChannel;
	private boolean encrypted;
	private boolean raw;

	public Object getData()
	{
		return data;
	}

	public void setData(Object param)
	{
		data = param;
	}

	public TransportType getTransportType()
	{
		return transportType;
	}

	public void setTransportType(TransportType transportType)
	{
		this.transportType = transportType;
	}

	public MessagePriority getPriority()
	{
		return priority;
	}

	public void setPriority(MessagePriority priority)
	{
		this.priority = priority;
	}

	public Collection<ISession> getRecipients()
	{
		return recipients;
	}

	public void setRecipients(Collection<ISession> param)
	{
		recipients = param;
	}

	public byte[] getFragmentBuffer()
	{
		return fragmentBuffer;
	}

	public void setFragmentBuffer(byte[] fragmentBuffer)
	{
		this.fragmentBuffer = fragmentBuffer;
	}

	public ISession getSender()
	{
		return sender;
	}

	public void setSender(ISession session)
	{
		sender = session;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		attributes.put(name, value);
	}

	public boolean hasAttribute(String name)
	{
		return attributes.containsKey(name);
	}

	public String getOwnerNode()
	{
		return ownerNode;
	}

	public void setOwnerNode(String node)
	{
		ownerNode = node;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long param)
	{
		creationTime = param;
	}

	public int getOriginalSize()
	{
		return originalSize;
	}

	public void setOriginalSize(int originalSize)
	{
		this.originalSize = originalSize;
	}

	public byte getControllerId()
	{
		return controllerId;
	}

	public void setControllerId(byte param)
	{
		controllerId = param;
	}

	public short getActionId()
	{
		return actionId;
	}

	public void setActionId(short param)
	{
		actionId = param;
	}

	public boolean isTcp()
	{
		return transportType == TransportType.TCP;
	}

	public boolean isUdp()
	{
		// Defined as not TCP, so UDP_RAW, UDP_RELIABLE and UDP_UNRELIABLE all count as UDP, and so
		// does a null transport type.
		return !isTcp();
	}

	public boolean isFragmented()
	{
		return fragmentBuffer != null;
	}

	/**
	 * A shallow copy: data, recipients and attributes are shared with the original.
	 */
	@Override
	public IPacket clone()
	{
		try
		{
			// Object.clone copies the field references, so data, recipients, attributes and the
			// fragment buffer are shared with the original.
			return (IPacket) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so this branch is there only to satisfy the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public SocketAddress getUdpAddress()
	{
		return udpAddress;
	}

	public void setUdpAddress(SocketAddress address)
	{
		udpAddress = address;
	}

	public DatagramChannel getUdpChannel()
	{
		return udpChannel;
	}

	public void setUdpChannel(DatagramChannel channel)
	{
		udpChannel = channel;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean mustBeEncrypted)
	{
		encrypted = mustBeEncrypted;
	}

	public boolean isRaw()
	{
		return raw;
	}

	public void setRaw(boolean raw)
	{
		this.raw = raw;
	}

	@Override
	public String toString()
	{
		// Shows only the transport and the recipients, never the payload.
		return String.format("{ Packet: %s, Recipients: %s }", transportType, recipients);
	}
}
