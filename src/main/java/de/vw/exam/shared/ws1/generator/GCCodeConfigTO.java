package de.vw.exam.shared.ws1.generator;

/**
 * A config or picker and the time its code was last synchronized (0 for never).
 */
public class GCCodeConfigTO {

	private final String uuid;
	private final long codeSyncTimeStamp;

	/**
	 * Immutable: a new timestamp needs a new instance.
	 */
	public GCCodeConfigTO(String uuid, long codeSyncTimeStamp) {
		this.uuid = uuid;
		this.codeSyncTimeStamp = codeSyncTimeStamp;
	}

	public String getUuid() {
		return uuid;
	}

	public long getCodeSyncTimeStamp() {
		return codeSyncTimeStamp;
	}
}
