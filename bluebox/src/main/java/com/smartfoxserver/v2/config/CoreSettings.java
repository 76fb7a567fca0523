package com.smartfoxserver.v2.config;

/**
 * The server's settings, with their defaults.
 */
public class CoreSettings
{
	/**
	 * Defaults only; a key of the same name in server.properties replaces each.
	 */
	public int httpPort = 8080;

	public int bbMaxLogFiles = 10;
	public int bbMaxLogFileSize = 10000000;
	public boolean bbDebugMode = false;
}
