package com.wellato.fabric.containers.util;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Utility class to keep log output off the console, so that only the tools' own lines are printed.
 */
public final class LoggingUtil {

	/**
	 * Switches java.util.logging off. The project's classes log through it, and so does
	 * commons-logging when no other logging library is present.
	 */
	public static void disableLogging() {
		LogManager.getLogManager().reset();
		Logger.getLogger("").setLevel(Level.OFF);
	}

	private LoggingUtil() {
		// to prevent initialization
	}

}
