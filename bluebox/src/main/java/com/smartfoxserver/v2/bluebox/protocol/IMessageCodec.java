/*
 * Converts between BlueBox message strings and IBBMessage; decode reports malformed input with
 * BBProtocolException.
 */
package com.smartfoxserver.v2.bluebox.protocol;

import com.smartfoxserver.v2.bluebox.data.IBBMessage;

public interface IMessageCodec
{
	IBBMessage decode(String message) throws BBProtocolException;

	String encode(IBBMessage message);
}
