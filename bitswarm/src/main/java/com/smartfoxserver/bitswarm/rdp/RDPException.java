/*
 * Unchecked exception the transport raises when it hits protocol limits, such as a full fragment
 * buffer.
 */
package com.smartfoxserver.bitswarm.rdp;

public class RDPException extends RuntimeException
{
    private static final long serialVersionUID = -7394300212117772232L;
    
    public RDPException()
    {
	super();
    }
    
    public RDPException(String message)
    {
	super(message);
    }

}
