package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.core.EngineStatsCounters;

import java.util.List;

/**
 * The interface which all connection handling classes should implement.
 * It provides methods for managing sessions and for gathering network statistics.
 *
 */
public interface IBBConnectionManager
{
	/**
	 * Clients are keyed by the string id given here, and getClient, removeClient and removeClients
	 * look them up by that same id.
	 */
	void addClient(String id, IBBClient client);
	IBBClient getClient(String id);
	
	void removeClient(String id);
	void removeClients(List<String> idList);
	
	void init();
	void handleClientDisconnection(IBBClient client);
	
	int getClientCount();
	List<IBBClient> getAllClients();
	
	void addReadPacket(int packetSize);
	EngineStatsCounters getStatsCounters();
}
