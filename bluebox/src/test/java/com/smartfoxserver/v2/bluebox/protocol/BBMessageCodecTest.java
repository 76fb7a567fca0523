/*
 * Tests BBMessageCodec: a round trip with the separator inside the data, absent fields carried as
 * NULL, and errors that name the missing field.
 */
package com.smartfoxserver.v2.bluebox.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.v2.bluebox.BBConstants;
import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;

import org.junit.jupiter.api.Test;

class BBMessageCodecTest
{
	private final BBMessageCodec codec = new BBMessageCodec();

	@Test
	void roundTripKeepsEveryField() throws Exception
	{
		// The data "x|y" holds the separator; decode splits into at most three fields, so it comes
		// back whole.
		IBBMessage msg = codec.decode(codec.encode(new BBMessage("abc", "poll", "x|y")));

		assertEquals("abc", msg.getSessionId());
		assertEquals("poll", msg.getCommand());
		assertEquals("x|y", msg.getData());
	}

	@Test
	void absentFieldsTravelAsNull() throws Exception
	{
		assertEquals("null|connect|null", codec.encode(new BBMessage(null, BBConstants.CMD_CONNECT, null)));

		IBBMessage msg = codec.decode("null|connect|null");
		assertNull(msg.getSessionId());
		assertNull(msg.getData());
		// With only two fields, the data decodes as null.
		assertNull(codec.decode("abc|poll").getData());
	}

	@Test
	void malformedMessagesNameTheMissingField()
	{
		// "" and "|poll|data" both have an empty first field, so the error names the session id.
		for (String noSession : new String[] { "", "|poll|data" })
			assertTrue(assertThrows(BBProtocolException.class, () -> codec.decode(noSession)).getMessage().contains(BBConstants.FIELD_SESSION_ID));

		// "abc" has no second field and "abc||data" an empty one, so the error names the command.
		for (String noCommand : new String[] { "abc", "abc||data" })
			assertTrue(assertThrows(BBProtocolException.class, () -> codec.decode(noCommand)).getMessage().contains(BBConstants.FIELD_CMD));
	}
}
