package com.smartfoxserver.bitswarm.sessions;

public interface ISessionManager
{
	/**
	 * Creates a new BlueBox session; it is not added until addSession is called.
	 */
	ISession createBlueBoxSession();

	void addSession(ISession session);

	void removeSession(ISession session);

	/**
	 * DefaultSessionManager returns null for an unknown hash.
	 */
	ISession getSessionByHash(String hashId);
}
