package de.vw.exam.client.execution.codesync;

import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.client.utilities.util.file.CodeSyncDateReader;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.Util;
import de.vw.exam.shared.common.types.IntegerByRef;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.types.FileTO;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataHandler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Class for synchronizing code between client and server.
 */
public class CodeSync {

	/**
	 * Size of the copy buffer for extracting entries and of the buffered output stream around each
	 * file.
	 */
	private static final int DEFLATE_BUFFER_SIZE = 8192;

	/**
	 * Resolved lazily on first use and cached for the lifetime of this instance, so a later change
	 * to the project setting is not picked up.
	 */
	private Path codeSyncTargetPath;

	/**
	 * Matches a backslash-separated path whose last element, or any element followed by further
	 * backslash-separated parts, is "modules", "modules" plus digits and underscores (e.g.
	 * "modules_2"), or "pRunner". Only backslash separators are recognised, so a forward-slash
	 * path never matches.
	 */
	private static final Pattern MODULE_PATTERN = Pattern
			.compile(".*\\\\((" + CodeSyncConstants.MODULES_DIRECTORY + "([0-9_]+)?)|(" + CodeSyncConstants.PRUNNER_DIRECTORY + "))(\\\\.*)?");

	private final boolean showWarnings;

	/**
	 * CTor.
	 */
	public CodeSync() {
		this.showWarnings = true;
	}

	/**
	 * CTor with warnings flag.
	 * @param showWarnings if true, warnings are shown in dialogs
	 */
	public CodeSync(boolean showWarnings) {
		this.showWarnings = showWarnings;
	}

	/**
	 * perform an incremental code synchronization on the code
	 * 
	 * @param server
	 *            Connection to the server
	 * @param monitor
	 *            Progress monitor.
	 * @return {@link Status#OK_STATUS}; errors are thrown.
	 * @throws IOException
	 *             If code files cannot be written.
	 */
	public IStatus doIncrementalCodeSync(ExamServer server, IProgressMonitor monitor) throws IOException, ExamException {
		if (Log.tracer(this).isInfo()) {
			Log.logger(this).info("Synchronizing code in incremental mode.");
		}
		// Called for its side effect: it fails early when there is not exactly one open project or
		// no code path, and creates the target directory before any server call.
		getCodeSyncTargetPath();

		monitor.subTask("Get timestamp of last successful code synchronization");
		ConfigurationTO modelConfig = ExamServerRepo.INSTANCE.srv().getCurrentConfiguration();
		if (modelConfig == null) {
			throw new ExamException("Please select a ModelConfiguration before synchronizing code.");
		}
		// Only read to log the time of the last sync; the timestamps actually sent to the server
		// are read again below for the config and its pickers.
		GCCodeConfigTO config = CodeSyncDateReader.readTimeStamps(getCodeSyncTargetPath().toString(), modelConfig.getUuid());
		long lastSuccessfullSync = config.getCodeSyncTimeStamp();
		if (Log.tracer(this).isInfo()) {
			if (lastSuccessfullSync > 0) {
				Log.logger(this).info(String.format("Synchronizing code since %1$td.%1$tm.%1$tY %1$tT,%1$tL.", new Date(lastSuccessfullSync)));
			} else {
				Log.logger(this).info("No timestamp available. Synchronizing complete code.");
			}
		}

		// The list holds the config UUID first, then every picker the server reports for it.
		List<String> uuidsToSync = getUuidsToSyncForConfig(server, Collections.singletonList(modelConfig.getUuid()), monitor);

		List<GCCodeConfigTO> codeToSync = CodeSyncDateReader.readTimeStamps(getCodeSyncTargetPath().toString(), uuidsToSync);
		monitor.worked(1);
		doIncrementalCodeSync(server, codeToSync, monitor);
		return Status.OK_STATUS;
	}

	/**
	 * perform an incremental code synchronization on the code
	 * 
	 * @param server
	 *            Connection to the server
	 * @param configUUIDs
	 *            UUIDs of ModelConfigurations which should be synced
	 * @param monitor
	 *            Progress monitor.
	 * @return {@link Status#OK_STATUS}; errors are thrown.
	 * @throws IOException
	 *             If code files cannot be written.
	 */
	public IStatus doIncrementalCodeSync(ExamServer server, Collection<String> configUUIDs, IProgressMonitor monitor) throws IOException, ExamException {
		if (Log.tracer(this).isInfo()) {
			Log.logger(this).info("Synchronizing code in incremental mode.");
		}
		getCodeSyncTargetPath();

		monitor.subTask("Get timestamp of last successful code synchronization");

		List<String> uuidsToSync = getUuidsToSyncForConfig(server, configUUIDs, monitor);

		List<GCCodeConfigTO> configs = CodeSyncDateReader.readTimeStamps(getCodeSyncTargetPath().toString(), uuidsToSync);

		monitor.worked(1);

		doIncrementalCodeSync(server, configs, monitor);

		return Status.OK_STATUS;
	}

	private void doIncrementalCodeSync(ExamServer server, List<GCCodeConfigTO> lastSuccessfullSync, IProgressMonitor monitor) throws RemoteException, IOException, ExamException {
		// retrieve code from server
		monitor.subTask("Get code from server");
		GCDifferentialCodeUpdateTO differentialCodeUpdateTO = server.generator().getCodeTimeBased(lastSuccessfullSync);
		monitor.worked(1);

		// Holder for the dialog result, because the lambda run on the display thread cannot assign
		// a local variable; 0 means proceed.
		final IntegerByRef cancelSync = new IntegerByRef(0);
		
		if (showWarnings) {
			if (differentialCodeUpdateTO.isRebuildAllRequired()) {
				// open dialog to decide whether to proceed or to abort the
				// execution
				Display.getDefault().syncExec(() -> {
					final MessageDialog confirmBox = new MessageDialog(
							RCPTools.getActiveShell(), "Generation of ModelConfiguration incomplete", null,
							"One or more affected ModelConfigurations have not been generated or are still being generated.\n\n" +
							"Do you want to proceed with CodeSync? Not all pCode might be available.",
							MessageDialog.WARNING, 1, new String[] { "OK", "Cancel" });
					int retCode = confirmBox.open();
					cancelSync.set(retCode);
				});
			}
		}
		
		// Anything but "OK" (index 0), also closing the dialog by its window control, cancels.
		// Returning here also skips writing timestamps, so the next run asks for the same changes again.
		if (cancelSync.toInteger() != 0) {
			return;
		}

		// deflate code archive to target directory
		monitor.subTask("Deflate code");
		FileTO codeArchive = differentialCodeUpdateTO.getCodeArchive();
		// An update with no content skips extraction but still stores the new timestamps.
		if (codeArchive.getFileContent() != null) {
			deflateCodeArchive(codeArchive, null, monitor);
		}
		monitor.worked(1);

		// store current time stamp of all synced configs
		monitor.subTask("Store timestamp of code synchronization");
		// Timestamps are written only after extraction completes; a failure or cancellation during
		// extraction leaves the old timestamps, so the next sync repeats the update.
		CodeSyncDateReader.writeTimestamps(getCodeSyncTargetPath().toString(), differentialCodeUpdateTO.getConfigsOrPickers());
		monitor.worked(1);
	}

	/**
	 * The given config UUIDs are kept as passed, with no deduplication against the picker UUIDs.
	 */
	private static List<String> getUuidsToSyncForConfig(ExamServer server, Collection<String> configUuids, IProgressMonitor monitor) throws RemoteException, ExamException {
		monitor.subTask("Get infos about ModelConfiguration from server");
		List<String> pickersForConfig = server.modelcfg().getPickersForConfig(configUuids);
		monitor.worked(1);

		List<String> result = new ArrayList<String>();
		result.addAll(configUuids);
		result.addAll(pickersForConfig);

		return result;
	}

	/**
	 * deflate the code archive
	 * 
	 * @param codeArchive
	 * @param requiredCodeTimeStamps
	 *            Map of file names and their timestamps. A file listed with a
	 *            timestamp gets that timestamp as last modification time; all
	 *            other files (or all files, if the map is null) get the time of
	 *            their archive entry.
	 * @param monitor
	 *            Progress monitor.
	 * @throws IOException
	 *             if code cannot be written.
	 */
	private void deflateCodeArchive(FileTO codeArchive, Map<String, Long> requiredCodeTimeStamps, IProgressMonitor monitor) throws IOException {
		if (Log.tracer(this).isDetail()) {
			Log.logger(this).detail(String.format("Extracting code to target directory \"%s\".", getCodeSyncTargetPath().toString()));
		}
		DataHandler codeArchiveContent = codeArchive.getFileContent();
		InputStream is = codeArchiveContent.getInputStream();
		byte[] buffer = new byte[DEFLATE_BUFFER_SIZE];
		
		try (ZipInputStream zis = new ZipInputStream(is)) {
			while (true) {
				// Cancellation is checked before each entry and within each copy loop; files
				// already written stay on disk.
				if (monitor.isCanceled()) {
					throw new CancellationException();
				}
				ZipEntry entry = zis.getNextEntry();
				try {
					// Exiting here still runs closeEntry in the finally block, which the stream
					// permits when no entry is open.
					if (entry == null) {
						break;
					}
					if (Log.tracer(this).isDebug()) {
						Log.logger(this).debug("Deflating " + entry.getName());
					}

					// create path to code file
					Path relPathAndName = FileSystems.getDefault().getPath(entry.getName());
					Path codeFilePath = createCodeDirectory(relPathAndName);

					try (OutputStream os = Files.newOutputStream(codeFilePath);
							BufferedOutputStream bos = new BufferedOutputStream(os, buffer.length)) {
						// read returns -1 at the end of the current entry, not the end of the
						// archive.
						for (int size = 0; (size = zis.read(buffer)) >= 0;) {
							if (monitor.isCanceled()) {
								throw new CancellationException();
							}
							bos.write(buffer, 0, size);
						}
					}

					FileTime t;
					if (requiredCodeTimeStamps == null) {
						// Always reset last modification time for all files
						t = FileTime.fromMillis(entry.getTime());
					} else {
						// Check for every file if reset of last modification time has been requested.
						Long timeStamp = requiredCodeTimeStamps.get(entry.getName());
						// Use the requested timestamp if there is one, otherwise the entry time.
						if (timeStamp == null) {
							t = FileTime.fromMillis(entry.getTime());
						} else {
							t = FileTime.fromMillis(timeStamp);
						}
					}
					// Setting the timestamp after the stream is closed keeps the close from
					// overwriting it.
					Files.setLastModifiedTime(codeFilePath, t);
				} finally {
					zis.closeEntry();
				}
			}
		}
	}

	private Path createCodeDirectory(Path relPathAndName) throws IOException {
		Path targetPath = getCodeSyncTargetPath();
		// Normalising removes ".." segments so the prefix check below sees the real destination.
		Path codeFileNameAndPath = targetPath.resolve(relPathAndName).normalize();
		// reject archive entries that would be written outside the target directory
		if (!codeFileNameAndPath.startsWith(targetPath.normalize())) {
			throw new IOException("Archive entry outside of code directory: " + relPathAndName);
		}
		Path codeFilePath = codeFileNameAndPath.getParent();
		// __init__.py files are created only when the parent directory is new, so an existing
		// directory tree is never filled in afterwards.
		if (!Files.exists(codeFilePath)) {
			Files.createDirectories(codeFilePath);
			createInitPyFiles(codeFilePath);
		}

		return codeFileNameAndPath;
	}

	/**
	 * Create __init__.py files for every pCode directory between the given
	 * directory and the code sync target path, skipping modules and pRunner
	 * directories.
	 * 
	 * @param codeFilePath
	 * @throws IOException
	 */
	private void createInitPyFiles(Path codeFilePath) throws IOException {
		// Recursion stops at the target path or the filesystem root. The comparison uses the
		// target path without normalising it, so a target written with redundant segments is not
		// matched and the walk goes up to the root.
		if ((codeFilePath == null) || (codeFilePath.equals(getCodeSyncTargetPath()))) {
			return;
		} else if (isModulesDir(codeFilePath) || codeFilePath.startsWith(CodeSyncConstants.PRUNNER_DIRECTORY)) {
			createInitPyFiles(codeFilePath.getParent());
		} else {
			Path initFilePath = codeFilePath.resolve(CodeSyncConstants.INIT_PY_FILE_NAME);
			if (Files.notExists(initFilePath)) {
				Files.createFile(initFilePath);
			}
			createInitPyFiles(codeFilePath.getParent());
		}
	}

	/**
	 * checks whether the given path is a 'modules'-directory
	 * 
	 * @param codeFilePath
	 * @return true if the path is a modules or pRunner directory
	 */
	private static boolean isModulesDir(Path codeFilePath) {
		Matcher m = MODULE_PATTERN.matcher(codeFilePath.toString());

		return m.matches();
	}

	/**
	 * returns the path where the code should be synchronized
	 * 
	 * @return the code sync target path of the single open project
	 * @throws IOException
	 *             if resolving the path fails.
	 */
	private Path getCodeSyncTargetPath() throws IOException {
		if (codeSyncTargetPath == null) {

			IProject[] openEXAMProjects = ProjectHelperExam.getOpenEXAMProjects();
			// Both zero and several open projects are rejected, because the target path comes from
			// the one open project.
			if (openEXAMProjects.length != 1) {
				throw new RuntimeException(
					"Code Sync cannot proceed due to an invalid number of open projects: " + openEXAMProjects.length);
			}
			IProject project = openEXAMProjects[0];

			String codeSyncTargetPathStr = ProjectConfigurationHelper.get(project, "CODESYNCHPATH");

			if (Util.isEmpty(codeSyncTargetPathStr)) {
				throw new RuntimeException(
					"Code Sync cannot proceed because code path is not specified in project " + project.getName());
			}

			this.codeSyncTargetPath = FileSystems.getDefault().getPath(codeSyncTargetPathStr);

			if (!Files.exists(codeSyncTargetPath)) {
				if (Log.tracer(this).isInfo()) {
					Log.logger(this).info("Need to create path to write code to: " + codeSyncTargetPathStr);
				}
				try {
					// Creates only the last element; a missing parent directory makes this throw
					// an IOException.
					Files.createDirectory(codeSyncTargetPath);
				} catch (SecurityException e) {
					throw new RuntimeException("Could not create path to write code to: " + codeSyncTargetPathStr, e);
				}
			}
		}
		return codeSyncTargetPath;
	}

}
