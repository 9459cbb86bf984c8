package de.vw.exam.client.rpc.api;

import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Connection to the server, with one service a subject.
 */
public interface ExamServer {

	GeneratorService generator();

	ModelConfigService modelcfg();

	TestCampaignService testCampaign();

	/**
	 * @return the ModelConfiguration selected in this session, or null when none is
	 */
	ConfigurationTO getCurrentConfiguration();

	/**
	 * @return the functional rights of the logged-in user
	 */
	Set<FunctionalRight> getFunctionalRights();

	interface GeneratorService {
		/**
		 * @return the code of the given configs and pickers changed since their timestamps, and
		 *         their new timestamps
		 */
		GCDifferentialCodeUpdateTO getCodeTimeBased(List<GCCodeConfigTO> configs) throws RemoteException, ExamException;
	}

	interface ModelConfigService {
		/**
		 * Takes several configs at once, so one call gives the pickers of all of them.
		 */
		List<String> getPickersForConfig(Collection<String> configUuids) throws RemoteException, ExamException;
	}

	interface TestCampaignService {
		/**
		 * @return a context holding the {@code TPTestCampaignCTO}
		 */
		RefContextTO load(String campaignId) throws RemoteException, ExamException;
	}
}
