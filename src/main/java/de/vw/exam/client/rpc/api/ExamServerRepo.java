package de.vw.exam.client.rpc.api;

/**
 * Holds the connection to the server.
 */
public enum ExamServerRepo {
	INSTANCE;

	/**
	 * volatile so a server set by the login is seen by jobs on other threads.
	 */
	private volatile ExamServer server;

	/**
	 * @return the connected server, or null
	 */
	public ExamServer getSafe() {
		return server;
	}

	/**
	 * @return the connected server
	 * @throws IllegalStateException when not connected
	 */
	public ExamServer srv() {
		// Read once into a local so a concurrent setServer(null) cannot slip between the check and
		// the return.
		ExamServer connected = server;
		if (connected == null) {
			throw new IllegalStateException("Not connected to a server.");
		}
		return connected;
	}

	/**
	 * Called by the login; null disconnects.
	 */
	public void setServer(ExamServer server) {
		this.server = server;
	}
}
