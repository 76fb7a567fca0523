/*
 * Checks how TransportConfig is built from a properties file written into a JUnit temporary
 * folder. It covers per-key fallback to defaults when one value cannot be read, the derived
 * packet-buffer expiry, the FAST_DELIVERY preset and the fallback used for a missing file. It also
 * checks that serialize followed by deserialize reproduces the configuration as its toString shows
 * it.
 */
package com.smartfoxserver.bitswarm.rdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.bitswarm.rdp.qos.FastDelivery;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransportConfigTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the given text to rdp.properties in the per-test folder, replacing any earlier file,
	 * so each call reads only the text passed in.
	 */
	private TransportConfig load(String text) throws Exception
	{
		Path file = dir.resolve("rdp.properties");
		Files.writeString(file, text);
		return TransportConfig.fromPropertyFile(file.toString());
	}

	@Test
	void customValuesFallBackPerKeyAndComputeTheExpiry() throws Exception
	{
		// "many" is not a number, so only unACKBufferSize keeps its default of 500 while the other
		// keys take their values; backOffMultiplier=0 selects the no-backoff expiry, 100 × 3 =
		// 300.
		TransportConfig cfg = load("maxRtxAttempts=3\nrtxBaseTimeout=100\nbackOffMultiplier=0\nmtu=1000\nreliableImpl=2\nunACKBufferSize=many\ntriggerReliableErrors=true\n");

		assertEquals(3, cfg.maxRtxAttempts);
		assertEquals(1000, cfg.mtu);
		assertEquals(2, cfg.reliableImpl);
		assertEquals(500, cfg.unACKBufferSize);
		assertTrue(cfg.triggerReliableErrors);
		// no backoff: base timeout times attempts
		assertEquals(300, cfg.packetBufferExpiryTime);

		// with backoff: 50 + 75 + 112; an explicit expiry is kept
		assertEquals(237, load("maxRtxAttempts=3\n").packetBufferExpiryTime);
		assertEquals(900, load("packetBufferExpiryTime=900\n").packetBufferExpiryTime);
	}

	@Test
	void presetAndMissingFileGiveFastDelivery() throws Exception
	{
		// The preset beats the file's mtu=10 (1360 is asserted), yet the file's reliableImpl=3 is
		// still read, so the preset overrides some keys and not others.
		TransportConfig preset = load("preset=FAST_DELIVERY\nreliableImpl=3\nmtu=10\n");
		assertInstanceOf(FastDelivery.class, preset);
		assertEquals(3, preset.reliableImpl);
		assertEquals(1360, preset.mtu);
		assertEquals(125, preset.packetBufferExpiryTime);

		// none.properties is never written, so this loads the fallback, a FastDelivery config with
		// the same expiry of 125.
		TransportConfig fallback = TransportConfig.fromPropertyFile(dir.resolve("none.properties").toString());
		assertInstanceOf(FastDelivery.class, fallback);
		assertEquals(125, fallback.packetBufferExpiryTime);
	}

	@Test
	void serializeRoundTrip()
	{
		// Each field gets its own value, so a dropped or swapped field would show up in the
		// toString comparison.
		TransportConfig cfg = new TransportConfig();
		cfg.reliableImpl = 3;
		cfg.maxRtxAttempts = 7;
		cfg.rtxBaseTimeout = 33;
		cfg.backOffMultiplier = 1.5f;
		cfg.mtu = 1200;
		cfg.packetBufferExpiryTime = 4321;
		cfg.unACKBufferSize = 111;
		cfg.packetBufferSize = 222;
		cfg.triggerReliableErrors = true;

		TransportConfig copy = TransportConfig.deserialize(cfg.serialize());

		assertEquals(cfg.toString(), copy.toString());
	}
}
