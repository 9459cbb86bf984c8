/*
 * Keeps one start time per task name, and a second start of the same name replaces the first; stop
 * removes the entry and logs the elapsed milliseconds when INFO is on.
 */
package de.vw.exam.client.utilities.util.util;

import de.vw.exam.client.utilities.util.log.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs the time taken between {@link #start(String)} and {@link #stop(String)} of a named task.
 */
public final class PerformMeasureUtil {

	private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();

	private PerformMeasureUtil() {
	}

	public static void start(String task) {
		STARTS.put(task, System.nanoTime());
	}

	public static void stop(String task) {
		// Without a matching start this is null and nothing is logged.
		Long start = STARTS.remove(task);
		if (start != null && Log.tracer(PerformMeasureUtil.class).isInfo()) {
			// Integer division truncates, so 2,700,000 ns logs as 2 ms.
			Log.logger(PerformMeasureUtil.class).info(task + " took " + (System.nanoTime() - start) / 1000000 + " ms");
		}
	}
}
