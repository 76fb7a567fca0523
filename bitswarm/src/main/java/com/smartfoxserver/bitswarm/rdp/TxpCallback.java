package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.EndPoint;

/**
 * A class implementing interface is to be used as a handler for DataReceived and DataSend events.
 *
 */
public interface TxpCallback
{
    /**
     * @param data Datagram
     * @param dest Destination or source Endpoint
     * @param mode transfer mode used
     */
    void handle(byte[] data, EndPoint dest, TxpMode mode);
}
