package com.smartfoxserver.v2.bluebox.protocol;

import com.smartfoxserver.v2.bluebox.BBConstants;
import com.smartfoxserver.v2.bluebox.data.BBMessage;
import com.smartfoxserver.v2.bluebox.data.IBBMessage;

import java.util.regex.Pattern;

/**
 * Session id, command and data joined by FIELD_SEP, e.g. "null|connect|null"; an absent session id
 * or data travels as NULL.
 */
public class BBMessageCodec implements IMessageCodec
{
	private static final Pattern SEPARATOR = Pattern.compile(Pattern.quote(BBConstants.FIELD_SEP));

	public IBBMessage decode(String message) throws BBProtocolException
	{
		// The data is the last field, so it may hold the separator itself
		String[] fields = SEPARATOR.split(message, 3);

		// An empty session id is rejected; an absent one must be sent as NULL.
		if (fields[0].isEmpty())
			throw new BBProtocolException("Missing field: " + BBConstants.FIELD_SESSION_ID + ", in: " + message);

		// A message with no separator splits into one field, so the command is missing.
		if (fields.length < 2 || fields[1].isEmpty())
			throw new BBProtocolException("Missing field: " + BBConstants.FIELD_CMD + ", in: " + message);

		// With only two fields the data is null.
		return new BBMessage(fromField(fields[0]), fields[1], fields.length > 2 ? fromField(fields[2]) : null);
	}

	public String encode(IBBMessage message)
	{
		// Data is sent as its toString text, so decode returns a String for data of any type.
		return toField(message.getSessionId()) + BBConstants.FIELD_SEP + message.getCommand() + BBConstants.FIELD_SEP + toField(message.getData());
	}

	private static String fromField(String field)
	{
		// A field equal to NULL always decodes to null, so a real value spelled that way cannot be
		// sent.
		return field.equals(BBConstants.NULL) ? null : field;
	}

	private static String toField(Object value)
	{
		return value == null ? BBConstants.NULL : value.toString();
	}
}
