package com.smartfoxserver.bitswarm.rdp;

import com.smartfoxserver.bitswarm.rdp.qos.FastDelivery;
import com.smartfoxserver.bitswarm.rdp.qos.QoS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportConfig
{
    public static final class ReliableImpl
    {
        public static final int ACK_ACTIVE = 1;
        public static final int ACK_PASSIVE = 2;
        public static final int NACK_PASSIVE = 3;
    }

    private static final Logger log = LoggerFactory.getLogger(TransportConfig.class);

    // Number of retransmission attempts
    public int maxRtxAttempts = 2;

    // Back-off multiplier applied to the retransmission timeout
    public float backOffMultiplier = 0.5f;

    // Maximum back-off timeout
    public final int maxBackoffTime = 3000;

    // How many items each buffer can contain
    public int unACKBufferSize = 500;
    public int packetBufferSize = 500;

    // Base retransmission timeout in ms
    public int rtxBaseTimeout = 50;

    // Packet expiry time in the buffer. If 0 it is computed from the retransmission settings
    public int packetBufferExpiryTime = 0;

    // Max Transmission Unit allowed: default 1360 bytes (fixed size)
    public int mtu = 1360;

    // Maximum number of fragments that are allowed
    public int maxFragments = 256;

    // Upper limit on frag items in the buffer
    public int fragBufferLimit = 1000;

    // Determines if packet expiration should trigger a reliable error (packet loss)
    public boolean triggerReliableErrors = false;

    public ExecutorService threadPool;

    /**
     * Determines which Reliable implementation to use
     */
    public int reliableImpl = ReliableImpl.ACK_ACTIVE;

    /**
     * Loads a new TransportConfig from a properties file
     *
     * @param path to the .properties text file
     */
    public static final TransportConfig fromPropertyFile(String path)
    {
        TransportConfig tc = null;

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(path)))
        {
            props.load(in);

            // Check for presets
            String presetName = props.getProperty("preset");
            QoS preset = null;

            if (presetName != null)
            {
                // valueOf throws IllegalArgumentException for an unknown name, and that exception
                // is not caught by the IOException handler below.
                preset = QoS.valueOf(presetName);
            }

            if (preset != null)
            {
                log.info("Loaded TransportConfig Preset: " + presetName);
                tc = preset.getCfg();

                try
                {
                    // Check if we want to override the reliable implementation
                    tc.reliableImpl = Integer.parseInt(props.getProperty("reliableImpl"));
                }
                catch (NumberFormatException ignored)
                {
                }

            }
            else
            {
                tc = new TransportConfig();

                // Load custom settings and fall back to defaults if missing / wrong
                try
                {
                    tc.maxRtxAttempts = Integer.parseInt(props.getProperty("maxRtxAttempts"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.rtxBaseTimeout = Integer.parseInt(props.getProperty("rtxBaseTimeout"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.unACKBufferSize = Integer.parseInt(props.getProperty("unACKBufferSize"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.packetBufferSize = Integer.parseInt(props.getProperty("packetBufferSize"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.mtu = Integer.parseInt(props.getProperty("mtu"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.backOffMultiplier = Float.parseFloat(props.getProperty("backOffMultiplier"));
                }
                catch (NumberFormatException | NullPointerException ignored)
                {
                }

                try
                {
                    tc.packetBufferExpiryTime = Integer.parseInt(props.getProperty("packetBufferExpiryTime"));
                }
                catch (NumberFormatException ignored)
                {
                }

                try
                {
                    tc.reliableImpl = Integer.parseInt(props.getProperty("reliableImpl"));
                }
                catch (NumberFormatException ignored)
                {
                }

                // A missing key yields false.
                tc.triggerReliableErrors = Boolean.parseBoolean(props.getProperty("triggerReliableErrors"));

                // Compute the data expiry timeout for buffers
                if (tc.packetBufferExpiryTime == 0)
                {
                    computeRtxBufferTimeout(tc);
                }
            }

            log.info("Reliable Channel impl: " + tc.reliableImpl);

        }
        catch (IOException ex)
        {
            // Every IOException falls back to the FastDelivery preset, not only a missing file.
            log.warn("RDP config file not found, using default preset QoS: FAST_DELIVERY");
            tc = new FastDelivery();
        }

        return tc;
    }

    /**
     * Serializes to byte array
     */
    public byte[] serialize()
    {
        // Layout: 1 + 4 + 4 + 4 + 2 + 4 + 2 + 2 + 1 = 24 bytes. deserialize must read the fields
        // in exactly this order.
        ByteBuffer bb = Buffers.allocate(24);

        // byte
        bb.put((byte) reliableImpl);

        // int * 2
        bb.putInt(maxRtxAttempts);
        bb.putInt(rtxBaseTimeout);

        // float
        bb.putFloat(backOffMultiplier);

        // short
        bb.putShort((short) mtu);

        // int
        bb.putInt(packetBufferExpiryTime);

        // short * 2
        bb.putShort((short) unACKBufferSize);
        bb.putShort((short) packetBufferSize);

        // byte (boolean)
        bb.put(triggerReliableErrors ? (byte) 1 : (byte) 0);

        return Buffers.array(bb);
    }

    /**
     * Tries to deserialize to TransportConfig
     *
     * @param bytes binary format
     * @return deserialized TransportConfig
     */
    public static TransportConfig deserialize(byte[] bytes)
    {
        TransportConfig txCfg = new TransportConfig();

        ByteBuffer bb = ByteBuffer.wrap(bytes);

        // byte
        txCfg.reliableImpl = bb.get();

        // int * 2
        txCfg.maxRtxAttempts = bb.getInt();
        txCfg.rtxBaseTimeout = bb.getInt();

        // float
        txCfg.backOffMultiplier = bb.getFloat();

        // short
        txCfg.mtu = bb.getShort();

        // int
        txCfg.packetBufferExpiryTime = bb.getInt();

        // short * 2
        txCfg.unACKBufferSize = bb.getShort();
        txCfg.packetBufferSize = bb.getShort();

        // byte (boolean)
        txCfg.triggerReliableErrors = bb.get() == 1;

        return txCfg;
    }


    protected static void computeRtxBufferTimeout(TransportConfig cfg)
    {
        // Compute the timeout or use the one specified
        if (cfg.maxRtxAttempts > 0)
        {
            int minTimeout = cfg.rtxBaseTimeout;
            int totalTimeout = minTimeout;

            if (cfg.backOffMultiplier > 0)
            {
                // Example: base 50, multiplier 0.5, 2 attempts. One step gives 75, for a total of
                // 50 + 75 = 125 ms.
                for (int i = 0; i < cfg.maxRtxAttempts - 1; i++)
                {
                    minTimeout = (int) (minTimeout + (minTimeout * cfg.backOffMultiplier));

                    if (minTimeout > cfg.maxBackoffTime) minTimeout = cfg.maxBackoffTime;
                    totalTimeout += minTimeout;
                }
            }
            else
            {
                // No backoff, simple linear retransmit
                totalTimeout = cfg.rtxBaseTimeout * cfg.maxRtxAttempts;
            }

            // The computed total only raises the expiry time; it never lowers it.
            if (cfg.packetBufferExpiryTime < totalTimeout)
            {
                cfg.packetBufferExpiryTime = totalTimeout;
            }
        }
    }

    @Override
    public String toString()
    {
        String debug = "";
        debug += "+ - - - - - - - - - - - - - - - - - - - +\n";
        debug += "+ RDP Protocol Settings                 +\n";
        debug += "+ - - - - - - - - - - - - - - - - - - - +\n";

        debug += "  Mtu: " + mtu + "\n";
        debug += "  ReliableImpl: " + reliableImpl + "\n";
        debug += "  MaxRtxAttempts: " + maxRtxAttempts + "\n";
        debug += "  BackOffMultiplier: " + backOffMultiplier + "\n";
        debug += "  UnACKBufferSize: " + unACKBufferSize + "\n";
        debug += "  PacketBufferSize: " + packetBufferSize + "\n";

        debug += "  RtxBaseTimeout: " + rtxBaseTimeout + "\n";

        debug += "  PacketBufferExpiryTime: " + packetBufferExpiryTime + "\n";
        debug += "  TriggerReliableErrors: " + triggerReliableErrors + "\n";

        debug += "  MaxFragments: " + maxFragments + "\n";
        debug += "  FragBufferLimit: " + fragBufferLimit + "\n";

        debug += "+ - - - - - - - - - - - - - - - - - - - +\n";
        return debug;
    }
}
