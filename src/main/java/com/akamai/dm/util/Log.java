package com.akamai.dm.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

/* Logging:
 * Info messages are logged to the console and the log file,
 * only when IS_IN_DEBUG_MODE is true in DMConfig class.
*/

public final class Log {

	private static boolean disableLogging = false;

	static {

		// In debug mode, each start creates the log folder if needed and deletes the previous log
		// file, so the log holds only the current run. Without a folder, logging stays off for the
		// whole session.
		if (DMConfig.IS_IN_DEBUG_MODE) {
			// if location is valid folder, then continue
			if (DMUtils.getDownloadListDirectory() != null) {
				File logFileDirectory = new File(DMUtils.getDownloadListDirectory());
				if (!logFileDirectory.exists()) {
					logFileDirectory.mkdirs();
				}
				File logFile = new File(DMUtils.getLogFilePath());
				if (logFile.exists()) {
					logFile.delete();
				}
			} else { // else stop logging
				disableLogging = true;
			}
		}

	}
	private static final MessageFormat shortFormat;

	static {
		// Arguments: {0} level, {1} date, {2} thread, {3} class, {4} message. The date prints
		// first.
		shortFormat = new MessageFormat("{1} {0} | {2}:\t{3}:\t{4}");
	}

	public static final void info(
		Object src,
		String message)	{
		// only write in log if debug mode is true
		if (DMConfig.IS_IN_DEBUG_MODE && !disableLogging) {
			// src must not be null while logging is on.
			info(src.getClass().getName(), message);
		}
	}

	public static final void info(
		Class src,
		String message) {
		// only write in log if debug mode is true
		if (DMConfig.IS_IN_DEBUG_MODE && !disableLogging) {
			info(src.getName(), message);
		}
	}

	private static final void info(
		String className,
		String message) {
		Object[] args = new Object[]{
			"INFO",
			new Date(),
			Thread.currentThread().getName(),
			className,
			message };
		System.out.println(shortFormat.format(args));

		// write to log file
		logToFile(shortFormat.format(args));

	}

	// write to log file
	private static final void logToFile(String message) {
		if (!disableLogging) {
			try {
				// The file is opened in append mode and closed for every message. A failure only
				// prints a console note.
				FileWriter writer = new FileWriter(new File(DMUtils.getLogFilePath()), true);
				try {
					writer.write(message + DMConfig.LINE_SEP);
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				System.out.println("Exception while writing log file");
			}
		}

	}


}
