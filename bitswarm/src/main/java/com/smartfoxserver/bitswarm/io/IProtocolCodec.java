package com.smartfoxserver.bitswarm.io;

/**
 * A protocol codec; the engine's caller hands in the implementation.
 */
public interface IProtocolCodec
{
}
