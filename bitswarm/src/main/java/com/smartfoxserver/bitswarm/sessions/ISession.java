package com.smartfoxserver.bitswarm.sessions;

/**
 * A client connection as the engine sees it.
 */
public interface ISession
{
	/**
	 * The 32-character id that identifies the session.
	 */
	String getHashId();

	SessionType getType();

	IPacketQueue getPacketQueue();

	Object getSystemProperty(String key);

	void setSystemProperty(String key, Object value);

	int getReconnectionSeconds();

	void setReconnectionSeconds(int seconds);

	/**
	 * The reconnection window is counted from the time of freeze.
	 */
	void freeze();

	void unfreeze();

	/**
	 * True once the session has been frozen for longer than its reconnection seconds.
	 */
	boolean isReconnectionTimeExpired();
}
