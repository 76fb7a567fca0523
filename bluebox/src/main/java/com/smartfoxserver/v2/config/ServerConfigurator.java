/*
 * Reads server.properties from the classpath into a single CoreSettings instance and hands it out
 * by reference. Values loaded after a caller has fetched it still show through that caller's
 * reference.
 */
package com.smartfoxserver.v2.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the CoreSettings from the server.properties shipped with the server; a missing key keeps
 * its default.
 */
public class ServerConfigurator
{
	private static final String SETTINGS_FILE = "/server.properties";

	private final CoreSettings coreSettings = new CoreSettings();

	public void loadConfiguration() throws IOException
	{
		Properties props = new Properties();

		// getResourceAsStream returns null rather than throwing when the file is absent, so the
		// check below turns that into an IOException.
		try (InputStream in = ServerConfigurator.class.getResourceAsStream(SETTINGS_FILE))
		{
			if (in == null)
				throw new IOException("Settings not found: " + SETTINGS_FILE);

			props.load(in);
		}

		// Each default is passed as a string so a missing key keeps its current value. A
		// non-numeric value throws NumberFormatException, while parseBoolean reads any text other
		// than "true", in any case, as false.
		coreSettings.httpPort = Integer.parseInt(props.getProperty("httpPort", "" + coreSettings.httpPort));
		coreSettings.bbMaxLogFiles = Integer.parseInt(props.getProperty("bbMaxLogFiles", "" + coreSettings.bbMaxLogFiles));
		coreSettings.bbMaxLogFileSize = Integer.parseInt(props.getProperty("bbMaxLogFileSize", "" + coreSettings.bbMaxLogFileSize));
		coreSettings.bbDebugMode = Boolean.parseBoolean(props.getProperty("bbDebugMode", "" + coreSettings.bbDebugMode));
	}

	public CoreSettings getCoreSettings()
	{
		return coreSettings;
	}
}
