package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.MessagePriority;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * A request carries sender, transport, UDP endpoint and encryption data taken from the received
 * packet.
 */
public interface IRequest extends IEngineMessage {

	/**
	 * @return the type of transport over which this message has been sent: TCP or UDP
	 */
	public TransportType getTransportType();

	/**
	 * @param type the transport type to set
	 */
	public void setTransportType(TransportType type);

	/**
	 * @return the session that sent this request
	 */
	public ISession getSender();

	/**
	 * Sets the session that sent this request
	 * @param session the sender session
	 */
	public void setSender(ISession session);

	/**
	 * @return the priority
	 */
	public MessagePriority getPriority();

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(MessagePriority priority);

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp();

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp);

	public boolean isTcp();

	/**
	 * In Request this is simply !isTcp(), so any non-TCP type, including null, counts as UDP.
	 */
	public boolean isUdp();

	/**
	@return the raw
	*/
	public boolean isRaw();

	/**
	@param raw the raw to set
	*/
	public void setRaw(boolean raw);

	/**
	 * Returns the remote UDP address on which the packet was received; used as the reply target.
	 */
	public SocketAddress getUdpAddress();

	/**
	 * Set the remote UDP address on which the packet was sent
	 *
	 * @param value the SocketAddress to set
	 */
	public void setUdpAddress(SocketAddress value);

	/**
	 * Returns the local channel the datagram arrived on, for sending replies from the same port.
	 */
	public DatagramChannel getUdpChannel();

	/**
	 * Sets the DatagramChannel instance used to send UDP data on this session's behalf
	 *
	 * @param value the DatagramChannel to set
	 */
	public void setUdpChannel(DatagramChannel value);

	public boolean isEncrypted();

	/**
	 * Sets if this packet must be encrypted before being sent on the wire
	 *
	 * @param mustBeEncrypted whether the packet must be encrypted
	 */
	public void setEncrypted(boolean mustBeEncrypted);

}
