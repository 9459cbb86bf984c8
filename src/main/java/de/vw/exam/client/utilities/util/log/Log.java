package de.vw.exam.client.utilities.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging on java.util.logging with one logger a class: {@link #tracer(Object)} tells whether a
 * level is on, {@link #logger(Object)} writes. error is SEVERE, info INFO, detail FINE, debug FINEST.
 */
public final class Log {

	private final Logger logger;

	private Log(Object owner) {
		// A Class is taken as the owner itself, so logger(Foo.class) and logger(a Foo) use one
		// logger; a null owner throws NullPointerException.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		this.logger = Logger.getLogger(type.getName());
	}

	/**
	 * tracer and logger build the same kind of object; the two names only split checking from
	 * writing.
	 */
	public static Log tracer(Object owner) {
		return new Log(owner);
	}

	public static Log logger(Object owner) {
		return new Log(owner);
	}

	public boolean isError() {
		return logger.isLoggable(Level.SEVERE);
	}

	public boolean isInfo() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isDetail() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isDebug() {
		return logger.isLoggable(Level.FINEST);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void detail(String message) {
		logger.fine(message);
	}

	public void debug(String message) {
		logger.finest(message);
	}
}
