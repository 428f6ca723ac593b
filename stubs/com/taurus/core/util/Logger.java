// Stand-in for the host framework's logger (com.taurus), which cannot be had.
package com.taurus.core.util;

import java.time.LocalDateTime;

/** Prints "time LEVEL class - message": info to stdout, warn and error to stderr. */
public class Logger {

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls.getName());
	}

	public void info(String msg) {
		System.out.println(line("INFO", msg));
	}

	public void warn(String msg) {
		System.err.println(line("WARN", msg));
	}

	public void error(String msg) {
		System.err.println(line("ERROR", msg));
	}

	public void error(Throwable t) {
		error(String.valueOf(t), t);
	}

	public void error(String msg, Throwable t) {
		synchronized (System.err) {
			System.err.println(line("ERROR", msg));
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	private String line(String level, String msg) {
		return LocalDateTime.now() + " " + level + " " + name + " - " + msg;
	}
}
