package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface IResponse extends IEngineMessage {

	public TransportType getTransportType();

	public void setTransportType(TransportType type);

	public Object getTargetController();

	public void setTargetController(Object o);

	/**
	 * @return the recipients
	 */
	public Collection<ISession> getRecipients();

	/**
	 * @param collection the recipients to set
	 */
	public void setRecipients(Collection<ISession> collection);

	/**
	 * Sets a single recipient
	 * @param session the recipient
	 */
	public void setRecipients(ISession session);

	/**
	 * In Response, isUDP is !isTCP, so anything other than TCP counts as UDP.
	 */
	public boolean isTCP();

	public boolean isUDP();

	/**
	@return the raw
	*/
	public boolean isRaw();

	/**
	@param raw the raw to set
	*/
	public void setRaw(boolean raw);

	public void write();

	@Deprecated
	public void write(int delay);

	/**
	 * Schedules write() on the engine scheduler after the delay.
	 */
	public void write(int delay, TimeUnit timeUnit);

}
