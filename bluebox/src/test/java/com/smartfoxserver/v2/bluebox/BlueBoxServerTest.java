/*
 * Runs the BlueBox tunnel end to end. It starts SmartFoxServer once, adds a Downstream servlet
 * behind the filter and posts form messages with Java's HttpClient. Sessions and clients are
 * checked on the engine's DefaultSessionManager and BBConnectionManager, singletons shared by
 * every test. A connect command is answered by the filter itself, messages with a session id go on
 * to Downstream, and bad requests are logged to logs/bluebox and answered with an empty body.
 */
package com.smartfoxserver.v2.bluebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.EngineStatsCounters;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.SessionType;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.bluebox.data.BBClient;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;
import com.smartfoxserver.v2.bluebox.protocol.BBMessageCodec;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlueBoxServerTest
{
	private static final HttpClient http = HttpClient.newHttpClient();
	private static final DefaultSessionManager sessions = (DefaultSessionManager) BitSwarmEngine.getInstance().getSessionManager();
	private static final IBBConnectionManager clients = BBConnectionManager.getInstance();
	private static URI uri;

	/** The servlet downstream of the filter, as the code using the tunnel would map it. */
	static class Downstream extends HttpServlet
	{
		/**
		 * Echoes the method and the decoded message attribute, so the body shows whether the
		 * filter passed a request on; the attribute prints as null when unset.
		 */
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			resp.getWriter().print(req.getMethod() + " " + req.getAttribute(BBConstants.REQUEST_MESSAGE));
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		// a first start: no logs folder yet
		if (Files.exists(Path.of("logs")))
			try (Stream<Path> files = Files.walk(Path.of("logs")))
			{
				// Reverse order puts files before their folders, so each folder is empty when
				// deleted and the log test reads only this run's output.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}

		// Once main returns the server is running, so its handler and connector can be read.
		SmartFoxServer.main(new String[0]);
		Server server = SmartFoxServer.getInstance().getHttpServer();
		((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new Downstream()), SmartFoxServer.BLUEBOX_PATH);
		// Uses the port the connector really bound.
		uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/BlueBox/");
	}

	@AfterAll
	static void stop() throws Exception
	{
		SmartFoxServer.getInstance().getHttpServer().stop();
	}

	private static HttpResponse<String> post(String form) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(uri)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return http.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> send(String message) throws Exception
	{
		// The message travels in the SFS_HTTP form field, URL-encoded so that "|" survives.
		return post(BBConstants.SFS_HTTP + "=" + URLEncoder.encode(message, StandardCharsets.UTF_8));
	}

	private static String connect() throws Exception
	{
		// Returns the session id the server assigned in its connect reply.
		return new BBMessageCodec().decode(send("null|connect|null").body()).getSessionId();
	}

	@Test
	void connectHandshakeCreatesTheSessionAndClient() throws Exception
	{
		EngineStatsCounters stats = clients.getStatsCounters();
		// Counters are shared, so the test compares deltas from their values before the call.
		long packets = stats.getReadPackets(), bytes = stats.getReadBytes();

		IBBMessage reply = new BBMessageCodec().decode(send("null|connect|null").body());

		assertEquals(BBConstants.CMD_CONNECT, reply.getCommand());
		assertNull(reply.getData());
		assertEquals(BBConstants.SESSION_ID_LEN, reply.getSessionId().length());
		ISession session = sessions.getSessionByHash(reply.getSessionId());
		assertEquals(SessionType.BLUEBOX, session.getType());
		assertSame(session, clients.getClient(reply.getSessionId()).getSession());
		assertEquals(packets + 1, stats.getReadPackets());
		// Read bytes count the decoded message, 17 characters, not the longer encoded form body
		// where each "|" becomes %7C.
		assertEquals(bytes + "null|connect|null".length(), stats.getReadBytes());
	}

	@Test
	void sessionMessagesAndGetsPassDownTheChain() throws Exception
	{
		// The id "abc" belongs to no registered session, yet the message still reaches Downstream
		// as a POST.
		String body = send("abc|poll|hello").body();
		assertTrue(body.startsWith("POST {") && body.contains("poll") && body.contains("abc") && body.contains("hello"), body);

		HttpResponse<String> get = http.send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.ofString());
		// A GET carries no message, so Downstream prints a null attribute.
		assertEquals("GET null", get.body());
	}

	@Test
	void badRequestsFailOrAreLoggedWithAnEmptyBody() throws Exception
	{
		// A form without the SFS_HTTP field is answered with HTTP 500.
		assertEquals(500, post("other=1").statusCode());

		HttpResponse<String> noSession = send("null|poll|no-session-token");
		HttpResponse<String> undecodable = send("undecodable-token");
		// A null session id on a non-connect command gets 200 with an empty body, as does an
		// undecodable message.
		assertEquals(200, noSession.statusCode());
		assertEquals("", noSession.body());
		assertEquals("", undecodable.body());

		// Warning lines appear as BBLogFormatter writes them: the level, then the message.
		String log = Files.readString(Path.of("logs/bluebox/bbox_log_0.txt"));
		assertTrue(log.contains("WARNING Invalid request") && log.contains("no-session-token"), log);
		assertTrue(log.contains("WARNING Unexpected protocol exception") && log.contains("undecodable-token"), log);
	}

	@Test
	void lostSessionsAndIdleClientsAreUnregistered() throws Exception
	{
		String lostId = connect();
		// Terminating the session removes its client at once.
		sessions.terminateSession(sessions.getSessionByHash(lostId));
		assertNull(clients.getClient(lostId));

		ISession idleSession = sessions.createBlueBoxSession();
		sessions.addSession(idleSession);
		// Reporting activity at time 0 makes this client look idle, so the periodic sweep removes
		// it together with its session.
		clients.addClient(idleSession.getHashId(), new BBClient(idleSession, "idle host")
		{
			@Override
			public long getLastActivityTime()
			{
				return 0;
			}
		});

		// the sweep runs every 5 seconds
		long deadline = System.currentTimeMillis() + 8000;
		// Polls for up to 8 seconds, more than one sweep period.
		while (clients.getClient(idleSession.getHashId()) != null && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertNull(clients.getClient(idleSession.getHashId()));
		assertNull(sessions.getSessionByHash(idleSession.getHashId()));
	}
}
