/*
 * Contract for a UDP transport. It routes incoming datagrams and outgoing packets through
 * callbacks that the user can replace, sends pings, and keeps traffic counters and round-trip
 * averages; the channels reach configuration and handlers through it.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

public interface ITransport
{
    void init();

    void destroy();
    
    TransportConfig getCfg();
    
    void dataReceived(byte[] data, EndPoint endPoint);
    void sendData(byte[] data, TxpMode mode, EndPoint endPoint);
    
    void sendPing(EndPoint endPoint);
    long getLastPingSendTime();
    
    TxpCallback getIncomingDataHandler();
    TxpCallback getOutgoingDataHandler();
    
    void setIncomingDataHandler(TxpCallback callback);
    void setOutgoingDataHandler(TxpCallback callback);
    
    PingCallback getIncomingPingCallback();
    void setIncomingPingCallback(PingCallback callback);
    
    Runnable getReliableErrorCallback();
    void setReliableErrorCallback(Runnable callback);
    
    void addInBytes(long bytes); 	
    void addOutBytes(long bytes);		
    void addInPacket();  			
    void addOutPacket(); 			
    /**
     * BaseReliableChannel calls this each time it encodes a non-ACK packet for sending; ACK
     * packets do not count.
     */
    void addRtx();
    
    int getAverageRTT();
    int getAverageReliableRTT();
    int getAverageUnreliableRTT();
    
    String version();
    
}
