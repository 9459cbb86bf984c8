package de.vw.exam.client.utilities.util.file;

import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The time of the last code synchronization of each config or picker, kept in a properties file
 * inside the code folder.
 */
public final class CodeSyncDateReader {

	public static final String TIMESTAMP_FILE = "codesync.timestamps";

	private CodeSyncDateReader() {
	}

	public static GCCodeConfigTO readTimeStamps(String codePath, String uuid) throws IOException {
		// Goes through the list version, so an unknown uuid also gives 0 here.
		return readTimeStamps(codePath, Collections.singletonList(uuid)).get(0);
	}

	/**
	 * @return one entry a uuid, with timestamp 0 when it was never synchronized
	 */
	public static List<GCCodeConfigTO> readTimeStamps(String codePath, List<String> uuids) throws IOException {
		Properties timestamps = load(codePath);
		List<GCCodeConfigTO> result = new ArrayList<>();
		for (String uuid : uuids) {
			// A uuid never written reads as 0; a non-numeric stored value throws
			// NumberFormatException.
			result.add(new GCCodeConfigTO(uuid, Long.parseLong(timestamps.getProperty(uuid, "0"))));
		}
		return result;
	}

	/**
	 * Stores the given timestamps and keeps those of other configs.
	 */
	public static void writeTimestamps(String codePath, List<GCCodeConfigTO> configs) throws IOException {
		// Loads the current file first, since the file is rewritten whole below.
		Properties timestamps = load(codePath);
		for (GCCodeConfigTO config : configs) {
			timestamps.setProperty(config.getUuid(), Long.toString(config.getCodeSyncTimeStamp()));
		}
		// newOutputStream truncates the file; for a uuid listed twice in configs the last
		// timestamp wins.
		try (OutputStream out = Files.newOutputStream(Paths.get(codePath, TIMESTAMP_FILE))) {
			// A null comment still leaves the date line that Properties.store always writes.
			timestamps.store(out, null);
		}
	}

	private static Properties load(String codePath) throws IOException {
		Properties timestamps = new Properties();
		Path file = Paths.get(codePath, TIMESTAMP_FILE);
		// No file yet means nothing was synchronized, so every uuid reads as 0.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				timestamps.load(in);
			}
		}
		return timestamps;
	}
}
