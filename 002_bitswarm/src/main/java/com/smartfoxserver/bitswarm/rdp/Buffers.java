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
    
}
