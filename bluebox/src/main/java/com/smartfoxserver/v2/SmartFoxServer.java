package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.v2.bluebox.SessionFilter;
import com.smartfoxserver.v2.config.ServerConfigurator;

import java.util.EnumSet;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The server's start: settings, the task scheduler and the embedded HTTP server that runs the
 * BlueBox tunnel.
 */
public final class SmartFoxServer
{
	public static final String BLUEBOX_PATH = "/BlueBox/*";

	/**
	 * Created eagerly; main starts this one instance.
	 */
	private static final SmartFoxServer instance = new SmartFoxServer();

	private final ServerConfigurator configurator = new ServerConfigurator();
	private Server httpServer;

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	private SmartFoxServer()
	{
	}

	public static void main(String[] args) throws Exception
	{
		instance.start();
	}

	private void start() throws Exception
	{
		// Settings must load first because the port comes from them; if server.properties is
		// missing this throws IOException and nothing starts.
		configurator.loadConfiguration();

		httpServer = new Server(configurator.getCoreSettings().httpPort);
		ServletContextHandler context = new ServletContextHandler();
		// Only REQUEST dispatches pass through the filter, so forwards and includes skip it.
		context.addFilter(SessionFilter.class, BLUEBOX_PATH, EnumSet.of(DispatcherType.REQUEST));
		httpServer.setHandler(context);
		httpServer.start();

		// Prints the port the connector actually bound, which differs from httpPort when httpPort
		// is 0 and Jetty picks a free port.
		System.out.println("SmartFoxServer listening on port " + ((ServerConnector) httpServer.getConnectors()[0]).getLocalPort());
	}

	public ServerConfigurator getConfigurator()
	{
		return configurator;
	}

	/**
	 * The server's tasks run on the engine's scheduler.
	 */
	public ScheduledExecutorService getTaskScheduler()
	{
		return BitSwarmEngine.getInstance().getScheduler();
	}

	public Server getHttpServer()
	{
		return httpServer;
	}
}
