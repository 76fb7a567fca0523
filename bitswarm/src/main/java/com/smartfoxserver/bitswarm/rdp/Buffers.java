package com.smartfoxserver.bitswarm.rdp;

import java.nio.ByteBuffer;

/**
 * This class manages the buffers used throughout the library for allocating off or on the VM heap.
 */
public final class Buffers
{
	/**
	 * The volatile switch allows to change the heap type used at runtime, from a different thread.<br />
	 * Note that this won't resize/free the buffers that have already been created.
	 */
	public static volatile boolean useHeap = true;
	
    public static ByteBuffer allocate(int bytes)
    {
    	// The flag is read on every call, so a change affects only buffers allocated after it.
    	if(useHeap)
        {
            return ByteBuffer.allocate(bytes);
        }
    	
    	return ByteBuffer.allocateDirect(bytes);
    }
    
    /**
     * The whole content of a buffer from allocate(), as array() gives it; a direct buffer has no
     * array, so its content is copied.
     */
    public static byte[] array(ByteBuffer buffer)
    {
    	if(buffer.hasArray())
    	{
    		return buffer.array();
    	}
    	
    	byte[] bytes = new byte[buffer.capacity()];
    	buffer.get(0, bytes);
    	return bytes;
    }
    
}
