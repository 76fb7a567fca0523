package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.data.TransportType;
import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects data from the server extension and prepare that for the low level network layer
 *
 * @see IResponse
 */
public class Response extends AbstractEngineMessage implements IResponse
{
	private Collection<ISession> recipients;
	/**
	 * Responses go out over TCP unless setTransportType changes it.
	 */
	private TransportType type = TransportType.TCP;
	private Object targetController;
	private boolean raw = false;

	/**
	 * @param ctrlId the target controller
	 * @param respId the response id
	 */
	public Response(Object ctrlId, Object respId)
	{
		// Runs the no-arg constructor first so field defaults apply before id and controller are
		// set.
		this();
		this.setId(respId);
		this.setTargetController(ctrlId);
	}

	public Response()
	{

	}

	/**
	 * @return the recipients
	 */
	@Override
	public Collection<ISession> getRecipients()
	{
		return recipients;
	}

	@Override
	public TransportType getTransportType()
	{
		return type;
	}

	@Override
	public boolean isTCP()
	{
		if(this.type == TransportType.TCP)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isUDP()
	{
		return !isTCP();
	}

	/**
	@return the raw
	*/
	@Override
	public boolean isRaw()
	{
		return this.raw;
	}

	/**
	@param value the raw to set
	*/
	@Override
	public void setRaw(boolean value)
	{
		this.raw = value;
	}

	/**
	 * @param recipients
	 *            the recipients to set
	 */
	@Override
	public void setRecipients(Collection<ISession> recipients)
	{
		// Stores the given collection itself; later changes by the caller affect this response.
		this.recipients = recipients;
	}

	@Override
	public void setRecipients(ISession session)
	{
		// Wraps the single session in a new mutable list so it shares the collection path.
		List<ISession> recipients = new ArrayList<>();
		recipients.add(session);
		setRecipients(recipients);
	}

	@Override
	public void setTransportType(TransportType type)
	{
		this.type = type;
	}

	@Override
	public void write()
	{
		BitSwarmEngine.getInstance().write(this);
	}

	@Override
	public void write(int delaySeconds)
	{
		// Kept for older callers; the int is taken as seconds.
		write(delaySeconds, TimeUnit.SECONDS);
	}

	/**
	 *
	 * @param delay the time from now to delay the execution
	 * @param unit the time unit of the delay parameter
	 */
	@Override
	public void write(int delay, TimeUnit unit)
	{
		// The write runs later on the scheduler thread and sends whatever recipients and content
		// the response holds at that moment.
		BitSwarmEngine.getInstance().getScheduler().schedule(() -> write(), delay, unit);
	}

	@Override
	public Object getTargetController()
	{
		return targetController;
	}

	@Override
	public void setTargetController(Object o)
	{
		this.targetController = o;
	}

	/**
	 * Copies content, target controller, id and transport type only. Recipients, raw flag and
	 * attributes are not copied, so they keep Response defaults. The content object is passed over
	 * as is.
	 */
	public static IResponse clone(IResponse original)
	{
		IResponse newResponse = new Response();

		newResponse.setContent(original.getContent());
		newResponse.setTargetController(original.getTargetController());
		newResponse.setId(original.getId());
		newResponse.setTransportType(original.getTransportType());

		return newResponse;
	}
}
