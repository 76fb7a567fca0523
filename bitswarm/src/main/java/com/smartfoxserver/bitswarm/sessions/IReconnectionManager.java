package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.exceptions.SessionReconnectionException;

/**
 * Tied to ISession.freeze: a dropped session is frozen, kept, and later resumed by its hash.
 */
public interface IReconnectionManager
{
	/**
	 * Freezes a dropped session and keeps it by its hash until it is resumed.
	 */
	void onSessionLost(ISession session);

	/**
	 * Resumes the session whose hash is the token, on the connection of the temporary session.
	 */
	ISession reconnectSession(ISession tempSession, String prevSessionToken) throws SessionReconnectionException;
}
