/*
 * Holds one data packet: its header flags, an optional fragment header, the sequence id, the
 * payload, the endpoint, and an optional creation time. The size constants give the encoded header
 * length for each layout.
 */
package com.smartfoxserver.bitswarm.rdp.data;

public class RDPacket
{
    public static int RDP_HEADER_MICRO_SIZE = 1;    // flags only
    public static int RDP_HEADER_SMALL_SIZE = 5;    // flags + seqId [int]
    /**
     * 1 flag byte + 4 for seqId + 2 for the fragment id + 2 for the fragment total = 9 bytes.
     */
    public static int RDP_HEADER_FULL_SIZE = 9;     // flags + seqId + FragHeader [int + short + char]

    private PacketHeader header;
    private FragHeader fragHeader;
    private int seqId;
    private final byte[] data;
    
    /**
     * No constructor sets this; it is filled with setEndPoint, as UnreliableChannel.dataReceived
     * does.
     */
    private EndPoint endPoint;
    /**
     * -1 marks a packet whose creation time was never set.
     */
    private long creationTime = -1;
    
    public RDPacket(PacketHeader ph, FragHeader fh, int seqId, byte[] data)
    {
        this.header = ph;
        this.fragHeader = fh;
        this.seqId = seqId;
        this.data = data;
    }
    
    public RDPacket(PacketHeader ph, int seqId, byte[] data)
    {
        this(ph, null, seqId, data);
    }

    /**
     * Leaves fragHeader null and seqId 0; setSeqId can fill in the id later.
     */
    public RDPacket(PacketHeader ph, byte[] data)
    {
        this.header = ph;
    	this.data = data;
    }
    
    public int getSeqId()
    {
        return seqId;
    }
    
    public PacketHeader getHeader()
    {
        return header;
    }
    
    public FragHeader getFragHeader()
    {
        return fragHeader;
    }
    
    public byte[] getData()
    {
        return data;
    }
    
    public void setFragHeader(FragHeader fragHeader) // Not final
    {
        this.fragHeader = fragHeader; 
    }
    
    public void setSeqId(int seqId)
    {
        this.seqId = seqId;
    }
    
    public int getDataSize()
    {
        return data.length;
    }

	public EndPoint getEndPoint()
	{
		return endPoint;
	}

	public void setEndPoint(EndPoint endPoint)
	{
		this.endPoint = endPoint;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
	}
    
    @Override
    public String toString()
    {
        // A packet with no fragment header prints -- in the Frag slot.
        return String.format("[Seq: %s, Rel: %s, Frag: %s, Data: %d]",
                seqId,
                header.isRealiable(),
                fragHeader != null ? fragHeader.toString() : "--",
                data.length);
    }
}
