package com.smartfoxserver.v2.bluebox;

import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.config.CoreSettings;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BBLogger
{
	private static boolean inited = false;
	private static final Logger logger = Logger.getLogger("com.smartfoxserver.v2.bluebox.BBLogger");
	
	private static int LOG_MAX_SIZE = 10000000;
	private static int LOG_MAX_FILES = 10;
	
	private static Level FILE_LOGGING_LEVEL = Level.WARNING;
	private static final Level CONSOLE_LOGGING_LEVEL = Level.WARNING;

	
	private static final String LOGGING_FOLDER = "logs/bluebox/";
	
	/**
	 * Get a configured logger.
	 * 
	 * @return Configured logger
	 */
	public static synchronized Logger getLogger()
	{
		// Settings are read only on the first call; later changes to CoreSettings have no effect.
		if (!inited)
		{
			// Get logging values from the core settings
			CoreSettings settings = SmartFoxServer.getInstance().getConfigurator().getCoreSettings();
			
			LOG_MAX_FILES = settings.bbMaxLogFiles;
			LOG_MAX_SIZE = settings.bbMaxLogFileSize;
			
			// Debug mode lowers the logger and the file threshold to FINE; the console stays at WARNING.
			if (settings.bbDebugMode)
			{
				FILE_LOGGING_LEVEL = Level.FINE;
				logger.setLevel(FILE_LOGGING_LEVEL);
			}
			
			initLogger();
			inited = true;
		}
		
		return logger;
	}
	
	private static void initLogger()
	{
		checkLoggingFolder();

		// Init root logger
		Logger rootLogger = Logger.getLogger("");

		// Remove the Console Handler
		Handler[] handlers = rootLogger.getHandlers();

		// This logger also passes records to the root logger, so keeping the root console handler
		// would print each message twice.
		if (handlers[0] instanceof ConsoleHandler)
		{
			rootLogger.removeHandler(handlers[0]);
		}

		// Create the handlers; the file handler rotates the log files
		ConsoleHandler consoleHandler = null;
		FileHandler fileHandler = null;
		
		try {
			// Create console handler
			consoleHandler = new ConsoleHandler();
			
			// Create files handler
			// %g is the generation number. With the defaults, files rotate at 10,000,000 bytes
			// across bbox_log_0.txt to bbox_log_9.txt.
			fileHandler = new FileHandler(LOGGING_FOLDER + "bbox_log_%g.txt", LOG_MAX_SIZE, LOG_MAX_FILES);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set the logging level
		consoleHandler.setLevel(CONSOLE_LOGGING_LEVEL);
		fileHandler.setLevel(FILE_LOGGING_LEVEL);

		// Add the handlers to the logger
		logger.addHandler(consoleHandler);
		logger.addHandler(fileHandler);

		// Set the Log Format
		fileHandler.setFormatter(new BBLogFormatter());
		consoleHandler.setFormatter(new BBLogFormatter());
	}
	
	private static void checkLoggingFolder()
	{
		File logDir = new File(LOGGING_FOLDER);

		if (!logDir.isDirectory())
		{
			// mkdirs also creates "logs/" when it is missing.
			logDir.mkdirs();
		}
	}
}
