/*
 * Turns each log record into a single line.
 */
package com.smartfoxserver.v2.bluebox;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line a record: time, level, message.
 */
public class BBLogFormatter extends Formatter
{
	@Override
	public String format(LogRecord record)
	{
		// %1$tF, %1$tT and %1$tL all read the record's millis, giving date, time and milliseconds;
		// %n ends the line.
		return String.format("%1$tF %1$tT.%1$tL %2$s %3$s%n", record.getMillis(), record.getLevel(), formatMessage(record));
	}
}
