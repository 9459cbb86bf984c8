/*
 * Runs code synchronization end to end against a server that answers from a temporary folder. Each
 * test writes server.properties and server-side code files and creates projects whose settings
 * name a code folder. It then drives a Host with command words and compares the lines the Host
 * records. Every run builds a new Host over the same workspace, so only what lies on disk carries
 * over between runs: settings, synced code and the timestamp file. File times matter throughout,
 * because only files newer than the stored timestamps are sent.
 */
package de.vw.exam.client.execution.codesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.rpc.api.project.ProjectHelperExam;
import de.vw.exam.client.utilities.util.file.CodeSyncDateReader;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.stub.FolderExamServer;
import de.vw.exam.stub.Host;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs as the host runs them: the plug-in started, the commands through their handlers.
 */
public class CodeSyncJobsTest {

	/**
	 * Modification time in milliseconds given to every file written. Timestamps stored after a
	 * sync must come out later than this.
	 */
	private static final long TIME = 1600000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File folder(String path) {
		return new File(tmp.getRoot(), path);
	}

	/** Creates a project whose code folder is returned. */
	private File project(String name, String... settings) throws Exception {
		File code = folder("code-" + name);
		// The first line is CODESYNCHPATH, then one setting per line. For example, project("P1",
		// "CONFIG_UUID=C1") gives CODESYNCHPATH=<tmp>/code-P1 and CONFIG_UUID=C1.
		write("workspace/" + name + "/project.properties", "CODESYNCHPATH=" + code + "\n" + String.join("\n", settings), TIME);
		return code;
	}

	private void write(String path, String content, long time) throws Exception {
		File file = folder(path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		// Setting the time after writing decides whether a later sync counts the file as changed.
		file.setLastModified(time);
	}

	/**
	 * A fresh Host for each call; out holds only this run's recorded lines, in order.
	 */
	private List<String> run(FolderExamServer server, String... actions) throws Exception {
		Host host = new Host(folder("workspace"), server);
		host.run(actions);
		return host.out;
	}

	private List<String> run(String... actions) throws Exception {
		return run(new FolderExamServer(folder("server")), actions);
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void synchronizeCodeBringsTheConfigAndItsPickersThenOnlyWhatChanged() throws Exception {
		// K1 is C1's picker, so one sync of C1 brings both code trees into the same code folder.
		write("server/server.properties", "rights=SYNCHRONIZE_CODE\npickers.C1=K1", TIME);
		write("server/code/C1/pkg/sub/a.py", "a = 1", TIME);
		write("server/code/K1/modules/m.py", "m = 1", TIME);
		File code = project("P1", "CONFIG_UUID=C1");

		assertEquals(List.of("opened P1", "job Synchronize Code: OK"), run("open", "P1", "sync"));
		assertEquals("a = 1", read(new File(code, "pkg/sub/a.py")));
		// The synced file keeps the server-side modification time, not the time it was unpacked.
		assertEquals(TIME, new File(code, "modules/m.py").lastModified());
		// Each folder on the way to a synced file gets an __init__.py, here pkg and pkg/sub.
		assertTrue(new File(code, "pkg/__init__.py").isFile() && new File(code, "pkg/sub/__init__.py").isFile());
		for (GCCodeConfigTO config : CodeSyncDateReader.readTimeStamps(code.getPath(), List.of("C1", "K1"))) {
			assertTrue(config.getCodeSyncTimeStamp() > TIME);
		}

		// A whole number of seconds, at least one second ahead, so a.py is newer than the stored
		// timestamps and its time can be compared exactly. For example, now 1,700,000,000,500 ms
		// gives 1,700,000,002,000.
		long later = (System.currentTimeMillis() / 1000 + 2) * 1000;
		write("server/code/C1/pkg/sub/a.py", "a = 2", later);
		// K1 is unchanged on the server, so the next sync must not bring m.py back.
		new File(code, "modules/m.py").delete();
		run("open", "P1", "sync");
		assertEquals("a = 2", read(new File(code, "pkg/sub/a.py")));
		assertEquals(later, new File(code, "pkg/sub/a.py").lastModified());
		assertFalse(new File(code, "modules/m.py").exists());
	}

	@Test
	public void incompleteGenerationAsksWhetherToGoOn() throws Exception {
		// Picker K9 has no code on the server, so the update needs a full rebuild and the client
		// shows a dialog.
		write("server/server.properties", "rights=SYNCHRONIZE_CODE\npickers.C1=K9", TIME);
		write("server/code/C1/a.py", "a = 1", TIME);
		File code = project("P1", "CONFIG_UUID=C1");

		// "answer Cancel" supplies the dialog's reply in advance. The dialog line ends with the
		// chosen button in brackets.
		List<String> out = run("answer", "Cancel", "open", "P1", "sync");
		assertTrue(out.get(1), out.get(1).startsWith("dialog Generation of ModelConfiguration incomplete") && out.get(1).endsWith("[Cancel]"));
		assertEquals("job Synchronize Code: OK", out.get(2));
		// Cancelling still ends the job OK, but the code folder stays empty: no code and no
		// timestamp file.
		assertEquals(0, code.list().length);

		out = run("answer", "close-window", "open", "P1", "sync");
		assertTrue(out.get(1), out.get(1).endsWith("[close-window]"));
		assertEquals(0, code.list().length);

		run("open", "P1", "sync");
		assertTrue(new File(code, "a.py").isFile());

		new File(code, "a.py").delete();
		// Without the timestamp file every uuid reads as 0, so the whole config is sent again.
		new File(code, CodeSyncDateReader.TIMESTAMP_FILE).delete();
		// Scheduled directly rather than through a host command. Joined with a 20 s limit, it must
		// end OK and restore a.py.
		SynchronizeCodeJob job = new SynchronizeCodeJob(false);
		job.schedule();
		assertTrue(job.join(20000, null));
		assertTrue(job.getResult().isOK());
		assertTrue(new File(code, "a.py").isFile());
	}

	@Test
	public void synchronizeCodeEndsInAnErrorStatus() throws Exception {
		write("server/server.properties", "rights=SYNCHRONIZE_CODE", TIME);
		File code = project("P1", "CONFIG_UUID=C1");
		project("P2");

		assertEquals(List.of("job Synchronize Code: Internal error synchronizing code. "
				+ "(Code Sync cannot proceed due to an invalid number of open projects: 0)"), run("sync"));
		assertEquals("job Synchronize Code: Please select a ModelConfiguration before synchronizing code.",
				run("open", "P2", "sync").get(1));

		File archive = folder("evil.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			// An entry whose name climbs out of the target folder; unpacking must refuse it.
			zip.putNextEntry(new ZipEntry("../outside.py"));
		}
		FolderExamServer server = new FolderExamServer(folder("server")) {
			@Override
			public GCDifferentialCodeUpdateTO getCodeTimeBased(List<GCCodeConfigTO> configs) {
				return new GCDifferentialCodeUpdateTO(new FileTO(new DataHandler(new FileDataSource(archive))), configs, false);
			}
		};
		assertEquals("job Synchronize Code: IO error writing code files. (Archive entry outside of code directory: ../outside.py)",
				run(server, "open", "P1", "sync").get(1));
		assertFalse(new File(code.getParentFile(), "outside.py").exists());
		// No timestamps are stored when unpacking fails, so the next sync asks for the same code
		// again.
		assertFalse(new File(code, CodeSyncDateReader.TIMESTAMP_FILE).exists());
	}

	@Test
	public void withoutTheRightNothingIsSynchronized() throws Exception {
		// With no rights, sync starts no job at all and the code folder never appears.
		write("server/server.properties", "rights=", TIME);
		write("server/code/C1/a.py", "a = 1", TIME);
		File code = project("P1", "CONFIG_UUID=C1");

		assertEquals(List.of("opened P1"), run("open", "P1", "sync"));
		assertFalse(code.exists());
	}

	@Test
	public void synchronizeCampaignBringsTheConfigsOfItsSuites() throws Exception {
		// T1 calls suites of C1, of no config (the empty item) and of C2, whose picker is K1.
		write("server/server.properties", "rights=SYNCHRONIZE_CODE\npickers.C2=K1\ncampaign.T1=C1,,C2", TIME);
		for (String uuid : List.of("C1", "C2", "K1", "C3")) {
			write("server/code/" + uuid + "/" + uuid + ".py", uuid, TIME);
		}
		File code = project("P1", "CONFIG_UUID=C3");

		assertEquals(List.of("opened P1", "job Synchronize Code: OK", "job Synchronize Campaign: OK",
				"job Synchronize Campaign: Test campaign T9 does not exist."),
				run("open", "P1", "sync", "sync-campaign", "T1", "sync-campaign", "T9"));
		// The suite without a config adds no file and no error. C3 comes from the project's own
		// sync.
		assertEquals(List.of("C1.py", "C2.py", "C3.py", "K1.py", CodeSyncDateReader.TIMESTAMP_FILE),
				List.of(code.list()).stream().sorted().toList());
		for (GCCodeConfigTO config : CodeSyncDateReader.readTimeStamps(code.getPath(), List.of("C1", "C2", "K1", "C3"))) {
			assertTrue(config.getCodeSyncTimeStamp() > TIME);
		}
	}

	@Test
	public void synchronizeAllSyncsEachAutoProjectInItsOwnFolder() throws Exception {
		write("server/server.properties", "rights=SYNCHRONIZE_CODE", TIME);
		for (String uuid : List.of("C1", "C2", "C3")) {
			write("server/code/" + uuid + "/" + uuid + ".py", uuid, TIME);
		}
		File code1 = project("P1", "CONFIG_UUID=C1", "CODESYNCHAUTO=true");
		File code2 = project("P2", "CONFIG_UUID=C2");
		File code3 = project("P3", "CONFIG_UUID=C3", "CODESYNCHAUTO=true", "CODESYNCHATPROJECTOPEN=true");

		// sync-all closes the open P2, then opens, syncs and closes each auto project before
		// reporting its own job. P3 is synced only once during this. The final open syncs again
		// because of CODESYNCHATPROJECTOPEN.
		assertEquals(List.of("opened P2", "closed P2", "opened P1", "job Synchronize Code: OK", "closed P1", "opened P3",
				"job Synchronize Code: OK", "closed P3", "job Auto Synchronize Code: OK", "opened P3", "job Synchronize Code: OK"),
				run("open", "P2", "sync-all", "open", "P3"));
		assertTrue(new File(code1, "C1.py").isFile() && new File(code3, "C3.py").isFile());
		assertFalse(code2.exists());
	}

	@Test
	public void projectOpenSyncsWhenTheProjectAsksForIt() throws Exception {
		write("server/server.properties", "rights=SYNCHRONIZE_CODE", TIME);
		write("server/code/C1/a.py", "a = 1", TIME);
		File code = project("P1", "CONFIG_UUID=C1", "CODESYNCHATPROJECTOPEN=true");
		project("P2", "CONFIG_UUID=C1", "CODESYNCHATPROJECTOPEN=false");

		assertEquals(List.of("opened P2", "closed P2"), run("open", "P2", "close", "P2"));
		write("server/server.properties", "rights=", TIME);
		// P1 asks for a sync on open, but without the right nothing runs.
		assertEquals(List.of("opened P1"), run("open", "P1"));
		write("server/server.properties", "rights=SYNCHRONIZE_CODE", TIME);
		assertEquals(List.of("opened P1", "job Synchronize Code: OK"), run("open", "P1"));
		assertTrue(new File(code, "a.py").isFile());
	}

	@Test
	public void openCodeOpensTheSyncedFileOfTheElement() throws Exception {
		write("server/server.properties", "rights=SYNCHRONIZE_CODE", TIME);
		write("server/code/C1/pkg/a_v2.py", "a = 2", TIME);
		write("server/code/C1/versionmapping_C1.properties", "E1=pkg/a_v2.py\nE2=pkg/gone.py", TIME);
		File code = project("P1", "CONFIG_UUID=C1");

		// Each open-code takes an element uuid and a kind. E1 opens in an editor; the empty uuid,
		// the missing file of E2 and the unmapped E9 each give a dialog; and the REQUIREMENT kind
		// is refused.
		List<String> out = run("open", "P1", "sync", "open-code", "E1", "PACKAGE", "open-code", "", "PACKAGE", "open-code", "E2",
				"PACKAGE", "open-code", "E9", "PACKAGE", "open-code", "E1", "REQUIREMENT");
		assertEquals(List.of("opened P1", "job Synchronize Code: OK",
				"editor org.python.pydev.editor.PythonEditor PydevFileEditorInput " + new File(code, "pkg/a_v2.py").getAbsolutePath(),
				"dialog Selected element has no own code: There is no code for the entity you selected. [OK]",
				"dialog Code file does not exist: There is no code for the entity you selected: " + new File(code, "pkg/gone.py") + " [OK]",
				"dialog Code file does not exist: Could not find required file to find the code for the entity you selected: "
						+ "No Version Suffix found in VersionMapping for Element with UUIDE9 [OK]",
				"Open Code is not enabled for REQUIREMENT"), out);
	}

	@Test(expected = FileNotFoundException.class)
	public void codeSyncUtilFindsNoFileForAnElementWithoutMapping() throws Exception {
		write("code-P1/versionmapping_C1.properties", "E1=a.py", TIME);
		project("P1", "CONFIG_UUID=C1");
		// Built only for what its construction sets up; the object is not used afterwards.
		new Host(folder("workspace"), new FolderExamServer(folder("server")));
		CodeSyncUtil.getCodeFileAbsolutePath("E9", ProjectHelperExam.getAllEXAMProjects()[0]);
	}
}
