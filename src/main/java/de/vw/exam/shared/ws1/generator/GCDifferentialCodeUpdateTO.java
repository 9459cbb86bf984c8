/*
 * Immutable reply to a time-based code request. It holds an archive of the changed code files, the
 * new timestamp of each config or picker to store for the next request, and whether a full rebuild
 * is needed. The list is kept as passed, not copied.
 */
package de.vw.exam.shared.ws1.generator;

import de.vw.exam.shared.ws1.types.FileTO;

import java.util.List;

/**
 * The code changed since the requested timestamps, and the new timestamps.
 */
public class GCDifferentialCodeUpdateTO {

	private final FileTO codeArchive;
	private final List<GCCodeConfigTO> configsOrPickers;
	private final boolean rebuildAllRequired;

	public GCDifferentialCodeUpdateTO(FileTO codeArchive, List<GCCodeConfigTO> configsOrPickers, boolean rebuildAllRequired) {
		this.codeArchive = codeArchive;
		this.configsOrPickers = configsOrPickers;
		this.rebuildAllRequired = rebuildAllRequired;
	}

	public FileTO getCodeArchive() {
		return codeArchive;
	}

	public List<GCCodeConfigTO> getConfigsOrPickers() {
		return configsOrPickers;
	}

	public boolean isRebuildAllRequired() {
		return rebuildAllRequired;
	}
}
