/*
 * Servlet filter in front of the BlueBox HTTP endpoint. GET requests pass straight down the chain.
 * A POST must carry an encoded message in the sfsHttp parameter, which the codec decodes and
 * counts as a read packet. A message with a session id is attached to the request under
 * REQUEST_MESSAGE and handed to the rest of the chain. A connect without one runs the handshake,
 * which creates and registers a new session and client and writes back the encoded connect reply.
 */
package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.bluebox.data.BBClient;
import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;
import com.smartfoxserver.v2.bluebox.protocol.BBMessageCodec;
import com.smartfoxserver.v2.bluebox.protocol.BBProtocolException;
import com.smartfoxserver.v2.bluebox.protocol.IMessageCodec;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SessionFilter implements Filter
{
	public static final String DEFAULT_ENCODING = "UTF-8";
	
	private FilterConfig config;
	private IMessageCodec codec;
	private BitSwarmEngine bitSwarm;
	/**
	 * The same singleton that init starts and that the handshake registers new clients with.
	 */
	private final IBBConnectionManager connectionManager = BBConnectionManager.getInstance();

	public void init(FilterConfig config) throws ServletException
	{
		this.config = config;
		codec = new BBMessageCodec();
		bitSwarm = BitSwarmEngine.getInstance();
		
		// Called at container init
		ServletContext srvCtx = config.getServletContext();
		// Stored under "codec" in the servlet context, so the whole web application shares this
		// one codec instance.
		srvCtx.setAttribute("codec", codec);
		
		// Init the BBox connection manager
		BBConnectionManager.getInstance().init();
		
		SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());
		
		BBLogger.getLogger().info("BlueBox-2X Service started");
	}
	
	public void destroy() { }

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Both encodings are set before getParameter and getWriter below, because the Servlet API
		// ignores them once the parameters are parsed or the writer is obtained.
		request.setCharacterEncoding(DEFAULT_ENCODING);
		response.setCharacterEncoding(DEFAULT_ENCODING);
		
		String msgString = request.getParameter(BBConstants.SFS_HTTP);
		PrintWriter out = response.getWriter();
		
		response.setContentType("text/html");
		
		HttpServletRequest hsr = (HttpServletRequest) request;
		// This GET check comes before the null check, so a GET without sfsHttp is passed on
		// without error.
		if (hsr.getMethod().equalsIgnoreCase("get"))
		{
			chain.doFilter(request, response);
			return;
		}
		
		if (msgString == null)
		{
			throw new ServletException(String.format("Invalid request: no data. From: %s", request.getRemoteHost()));
		}

		try
		{
			IBBMessage message = codec.decode(msgString);
			// Runs only after a successful decode, and adds the message length in characters, not
			// in encoded bytes.
			connectionManager.addReadPacket(msgString.length());
			
			// A sessionID is present, continue down the filter chain
			if (message.getSessionId() != null)
			{
				request.setAttribute(BBConstants.REQUEST_MESSAGE, message);
				chain.doFilter(request, response);
			}
			// Session not yet created, check if the Message is a "connect" then do handshake
			else if (message.getCommand().equals(BBConstants.CMD_CONNECT))
			{
				handleConnectionHandshake(request, out);
			}
			else
				BBLogger.getLogger().warning(String.format("Invalid request: %s, from: %s", message, request.getRemoteHost()));
		}
		catch (BBProtocolException e)
		{
			// On a protocol error only a warning is logged, and nothing is written to the
			// response.
			BBLogger.getLogger().warning("Unexpected protocol exception: " + e.getMessage());
		}
	}

	
	private void handleConnectionHandshake(ServletRequest request, PrintWriter out)
	{
		// Create a new Session on BitSwarm side
		ISession sess = bitSwarm.getSessionManager().createBlueBoxSession();
		// The session is registered with the engine before the client wraps it, so the session
		// manager already knows it when the client is added.
		bitSwarm.getSessionManager().addSession(sess);
		
		// Create a new BBClient
		IBBClient bbClient = new BBClient(sess, request.getRemoteHost());
		// BBConnectionManager's sessionLost listener uses this property to find the client to
		// remove.
		sess.setSystemProperty("bbClient", bbClient);

		// Add the client to the connection manager
		BBConnectionManager.getInstance().addClient(bbClient.getSessionId(), bbClient);
		
		// Send back connect response
		IBBMessage connectMsg = new BBMessage(bbClient.getSessionId(), BBConstants.CMD_CONNECT, null);

		// The reply carries the new session id, the connect command and no data; flushing sends it
		// at once.
		out.print(codec.encode(connectMsg));
		out.flush();
	}
}
