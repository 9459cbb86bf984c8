package de.vw.exam.client.utilities.util.functionalrights;

import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.shared.ws1.types.FunctionalRight;

public final class FunctionalRightHelper {

	private FunctionalRightHelper() {
	}

	/**
	 * @return whether the user of the connected server holds the right; false when not connected
	 */
	public static boolean hasFunctionalRight(FunctionalRight right) {
		// getSafe, not srv, so a check before login gives false instead of throwing.
		ExamServer server = ExamServerRepo.INSTANCE.getSafe();
		return server != null && server.getFunctionalRights().contains(right);
	}
}
