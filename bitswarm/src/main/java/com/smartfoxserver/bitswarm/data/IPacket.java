package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Collection;
import java.util.Map;

/**
 * The IPacket represents a binary stream with all metadata needed to deliver it back to a client.
 * <p/>
 * Among the metadata is the information that identify the stream (protocol and controller ids). The recipients list contains the delivery targets. The transport type attribute keeps a reference to the protocol used to exchange the data<br>
 * IPacket is an abstraction hiding technical details related to the network layer protocols (UDP/TCP).
 */
public interface IPacket
{

	/**
	 * Returns the payload of this <code>IPacket</code>. Typically the payload is a byte[], but specific implementations could actually represent the data stream with any kind of object.
	 * 
	 * @return the <code>Object</code> containing all data of this <code>IPacket</code>
	 */
	public Object getData();

	/**
	 * Sets the payload of this <code>IPacket</code>
	 * 
	 * @param param the payload
	 * @see #getData()
	 */
	public void setData(Object param);

	/**
	 * Returns the <code>TransportType</code> which specify if this packet was sent over TCP or UDP.
	 * 
	 * @return the transport type
	 */
	public TransportType getTransportType();

	/**
	 * Sets the transport type used for this packet.
	 * 
	 * @param transportType the transport type
	 */
	public void setTransportType(TransportType transportType);

	/**
	 * Returns the priority of this packet.
	 * 
	 * @return the priority
	 */
	public MessagePriority getPriority();

	/**
	 * Sets the priority of this packet.
	 * 
	 * @param priority the priority
	 * @see #getPriority()
	 */
	public void setPriority(MessagePriority priority);

	/**
	 * Returns a <code>Collection</code> containing recipients of this <code>IPacket</code>.
	 * 
	 * @return a <code>Collection</code> containing recipients, or <code>null</code> if no recipients were set.
	 * @see #setRecipients(Collection)
	 */
	public Collection<ISession> getRecipients();

	/**
	 * Sets the list of {@link ISession} instances that are the recipients of this <code>IPacket</code>.
	 * 
	 * @param param the recipients list.
	 * @see #getRecipients()
	 */
	public void setRecipients(Collection<ISession> param);

	/**
	 * Returns the buffer used to hold incoming fragments of a packet bigger than the max transport packet size.
	 * 
	 * @return the buffer object
	 */
	public byte[] getFragmentBuffer();

	/**
	 * Sets the buffer used to hold incoming fragments of a fragmented message.
	 * 
	 * @param fragmentBuffer the fragment buffer
	 */
	public void setFragmentBuffer(byte[] fragmentBuffer);

	/**
	 * Returns the Session instance for the client that sent this packet.
	 * 
	 * @return the session object
	 */
	public ISession getSender();

	/**
	 * Sets the session object that sent this packet.
	 * 
	 * @param session the sender session
	 */
	public void setSender(ISession session);

	/**
	 * Returns the map of custom attributes, that provides a simple expansion to this IPacket class while avoiding to create subclasses. <br>
	 * 
	 * @return the attributes map
	 */
	public Map<String, Object> getAttributes();

	/**
	 * Gets the attribute.
	 * 
	 * @param name the name
	 * 
	 * @return the attribute
	 */
	public Object getAttribute(String name);

	/**
	 * Sets the attribute.
	 * 
	 * @param name  the name
	 * @param value the value
	 */
	public void setAttribute(String name, Object value);

	/**
	 * Checks for attribute.
	 * 
	 * @param name the name
	 * 
	 * @return true, if successful
	 */
	public boolean hasAttribute(String name);

	/**
	 * Returns the cluster node that originated this packet. This is only the node id, not its network details
	 * 
	 * @return the node id
	 */
	public String getOwnerNode();

	/**
	 * Sets the cluster node that originated this packet.
	 * 
	 * @param node the node id
	 */
	public void setOwnerNode(String node);

	/**
	 * Returns the packet creation time.
	 * 
	 * @return The creation time
	 */
	public long getCreationTime();

	/**
	 * Sets the packet creation time.
	 * 
	 * @param param the creation time
	 */
	public void setCreationTime(long param);

	/**
	 * Returns the original packet size in bytes.
	 * 
	 * @return the packet size
	 */
	public int getOriginalSize();

	/**
	 * Sets the original packet size in bytes
	 * 
	 * @param originalSize the size in bytes
	 * @see #getOriginalSize()
	 */
	public void setOriginalSize(int originalSize);

	/**
	 * Returns the id of the controller that handles this packet. Being a byte, it ranges from -128
	 * to 127, so a controller id must fit that range when it is set with setControllerId.
	 */
	public byte getControllerId();

	/**
	 * Sets the controller id for this request. Each action is handled by a defined controller.
	 * 
	 * @param param the controller id
	 */
	public void setControllerId(byte param);

	/**
	 * Returns the controller's internal action id carried by this packet. Being a short, it ranges
	 * from -32768 to 32767. It is read together with the controller id to pick the action.
	 */
	public short getActionId();

	/**
	 * Sets the controller's action id mapped to this request
	 * 
	 * @param param the controller's internal action id
	 */
	public void setActionId(short param);

	/**
	 * Returns whether the transport type for this packet is TCP
	 * 
	 * @return the state in boolean
	 */
	public boolean isTcp();

	/**
	 * Returns whether the transport type for this packet is UDP
	 *
	 * @return the state in boolean
	 */
	public boolean isUdp();

	/**
	 * Returns whether this packet is fragmented or not.
	 * 
	 * @return true if the packet is fragmented, false otherwise
	 */
	public boolean isFragmented();

	/**
	 * Declared here so clone() is public and returns IPacket, letting callers copy a packet
	 * through the interface without a cast. Which fields are copied, and how deeply, depends on
	 * the implementation.
	 */
	public IPacket clone();

	/**
	 * Return the remote UDP address to which this packet should be sent
	 *
	 * @return the SocketAddress to which this packet should be sent via UDP
	 */
	public SocketAddress getUdpAddress();

	/**
	 * Set the remote UDP address to which this packet should be sent
	 *
	 * @param address the SocketAddress to set
	 */
	public void setUdpAddress(SocketAddress address);

	/**
	 * Returns the local DatagramChannel instance bound to this session UDP port
	 *
	 * @return the DatagramChannel instance
	 */
	public DatagramChannel getUdpChannel();

	/**
	 * Sets the DatagramChannel instance used to send UDP data on this session's behalf
	 *
	 * @param channel the DatagramChannel to set
	 */
	public void setUdpChannel(DatagramChannel channel);

	/**
	 * Returns true if this packet must be encrypted before being sent on the wire. The flag is
	 * copied into Request by its IPacket constructor, so it carries over from the received packet
	 * to the request built from it.
	 */
	public boolean isEncrypted();

	/**
	 * Sets if this packet must be encrypted before being sent on the wire
	 *
	 * @param mustBeEncrypted whether the packet must be encrypted
	 */
	public void setEncrypted(boolean mustBeEncrypted);

	/**
	 * Returns <code>true</code> if the payload of this packet is a raw object not requiring any kind of processing before being sent.<br>
	 * <ul>
	 *     <li><code>true</code> the payload is sent as it is without any sort of processing</li>
	 *     <li><code>false</code> the payload is processed according to its type before it is sent over the wire</li>
	 * </ul>
	 *
	 * @return the raw
	 */
	public boolean isRaw();

	/**
	 * Sets if the data payload for this packet is a raw object or needs to be processed before it can be sent.
	 *
	 * @param raw
	 * 		if {@code true} the data stream is sent as it is without any sort of processing
	 */
	public void setRaw(boolean raw);
}
