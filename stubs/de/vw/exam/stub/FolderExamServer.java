/*
 * Stand-in for the server, which cannot be had here: answers from a folder. code/<uuid>/ holds the
 * generated code of a config or picker (no folder: not generated); server.properties holds
 * "rights=" (the user's functional rights), "pickers.<configUuid>=a,b" and "campaign.<id>=cfg1,,cfg2"
 * (an empty item is a suite without config).
 */
package de.vw.exam.stub;

import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.generator.GCCodeConfigTO;
import de.vw.exam.shared.ws1.generator.GCDifferentialCodeUpdateTO;
import de.vw.exam.shared.ws1.testcampaign.TPCalledSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class FolderExamServer implements ExamServer, ExamServer.GeneratorService, ExamServer.ModelConfigService,
        ExamServer.TestCampaignService {

    private final File folder;
    private volatile String currentConfiguration;

    public FolderExamServer(File folder) {
        this.folder = folder;
    }

    /**
     * Selects the ModelConfiguration of the session, as the client does when a project opens.
     */
    public void selectConfiguration(String uuid) {
        currentConfiguration = uuid;
    }

    @Override
    public GeneratorService generator() {
        return this;
    }

    @Override
    public ModelConfigService modelcfg() {
        return this;
    }

    @Override
    public TestCampaignService testCampaign() {
        return this;
    }

    @Override
    public ConfigurationTO getCurrentConfiguration() {
        String uuid = currentConfiguration;
        return uuid == null ? null : new ConfigurationTO(uuid);
    }

    @Override
    public Set<FunctionalRight> getFunctionalRights() {
        Set<FunctionalRight> rights = EnumSet.noneOf(FunctionalRight.class);
        list("rights").forEach(right -> rights.add(FunctionalRight.valueOf(right)));
        return rights;
    }

    @Override
    public List<String> getPickersForConfig(Collection<String> configUuids) {
        return configUuids.stream().flatMap(uuid -> list("pickers." + uuid).stream()).collect(Collectors.toList());
    }

    @Override
    public RefContextTO load(String campaignId) throws ExamException {
        String suites = properties().getProperty("campaign." + campaignId);
        if (suites == null) {
            throw new ExamException("Test campaign " + campaignId + " does not exist.");
        }
        List<TPCalledSuiteTO> calls = new ArrayList<>();
        for (String uuid : suites.split(",", -1)) {
            calls.add(new TPCalledSuiteTO(uuid.isBlank() ? null : new ConfigurationTO(uuid.trim())));
        }
        return new RefContextTO(new TPTestCampaignCTO(calls));
    }

    /**
     * Zips the files changed since each timestamp, the entry names relative to the uuid folder.
     */
    @Override
    public GCDifferentialCodeUpdateTO getCodeTimeBased(List<GCCodeConfigTO> configs) throws RemoteException {
        long now = System.currentTimeMillis();
        List<GCCodeConfigTO> timestamps = new ArrayList<>();
        Map<String, Path> changed = new LinkedHashMap<>();
        boolean rebuildAllRequired = false;
        try {
            for (GCCodeConfigTO config : configs) {
                timestamps.add(new GCCodeConfigTO(config.getUuid(), now));
                Path code = new File(folder, "code/" + config.getUuid()).toPath();
                if (!Files.isDirectory(code)) {
                    rebuildAllRequired = true;
                    continue;
                }
                try (Stream<Path> files = Files.walk(code)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        if (Files.getLastModifiedTime(file).toMillis() > config.getCodeSyncTimeStamp()) {
                            changed.put(code.relativize(file).toString().replace(File.separatorChar, '/'), file);
                        }
                    }
                }
            }
            if (changed.isEmpty()) {
                return new GCDifferentialCodeUpdateTO(new FileTO(null), timestamps, rebuildAllRequired);
            }
            File archive = File.createTempFile("code", ".zip");
            archive.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
                for (Map.Entry<String, Path> file : changed.entrySet()) {
                    ZipEntry entry = new ZipEntry(file.getKey());
                    entry.setLastModifiedTime(Files.getLastModifiedTime(file.getValue()));
                    zip.putNextEntry(entry);
                    Files.copy(file.getValue(), zip);
                    zip.closeEntry();
                }
            }
            return new GCDifferentialCodeUpdateTO(new FileTO(new DataHandler(new FileDataSource(archive))), timestamps,
                    rebuildAllRequired);
        } catch (IOException e) {
            throw new RemoteException("Cannot read the code folder", e);
        }
    }

    private List<String> list(String key) {
        return Stream.of(properties().getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private Properties properties() {
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties;
    }
}
