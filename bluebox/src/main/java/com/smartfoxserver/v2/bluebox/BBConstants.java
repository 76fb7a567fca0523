/*
 * Names shared by the BlueBox HTTP protocol code: the request parameter and message field keys,
 * the command names, the error codes, and the request attribute that carries a decoded message.
 */
package com.smartfoxserver.v2.bluebox;

public class BBConstants
{
	// //////////////////////////////////////////////////
	// Protocol
	// //////////////////////////////////////////////////
	
	public static final String SFS_HTTP		= "sfsHttp";
	
	public static final String FIELD_SEP 	= "|";
	public static final String FIELD_CMD 	= "cmd";
	public static final String FIELD_SESSION_ID = "ssid";
	public static final String FIELD_DATA 	= "data";
	
	/**
	 * Of these commands, SessionFilter accepts only connect from a request without a session id,
	 * and it starts the handshake.
	 */
	public static final String CMD_POLL = "poll";
	public static final String CMD_CONNECT = "connect";
	public static final String CMD_DISCONNECT = "disconnect";
	
	public static final String ERR_INVALID_SESSION = "err01";
	public static final String ERR_TIME_OUT = "err02";
	
	public static final String NULL = "null";
	
	/**
	 * Key under which SessionFilter stores the decoded message on the request for the next filter
	 * or servlet.
	 */
	public static final String REQUEST_MESSAGE = "RequestMessage";
	

	// //////////////////////////////////////////////////
	// Misc
	// //////////////////////////////////////////////////
	
	public static final int SESSION_ID_LEN = 32;
}
