/*
 * Contract for a transport channel: it takes decoded incoming datagrams and sends outgoing
 * packets.
 */
package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.data.RDPacket;
import com.smartfoxserver.bitswarm.rdp.data.UDPData;

public interface Channel
{
    void dataReceived(UDPData data);

    void sendData(RDPacket packet);

}
