/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.onlp.OnlpType;
import com.utilmize.utilnative.Platform;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the descriptor onlp.xml of an application and installs its version under
 * {@code <application data>/.<appName>/onlp/}.
 */
public abstract class UpdateChecker {

	private static final Logger logger = LoggerFactory.getLogger(UpdateChecker.class);

	public static int DEFAULT_NUM_THREADS = 1;

	protected int nThreads = DEFAULT_NUM_THREADS;
	protected IProgressListener progressListener;
	protected String appName;
	protected URI[] remoteOnlpArrayUri;
	/** The URI of the descriptor that answered; the resources' paths are relative to it. */
	protected URI remoteOnlpUri;

	public UpdateChecker(IProgressListener progressListener, String appName, URI[] remoteOnlpArrayUri) throws IOException {
		this.progressListener = progressListener;
		this.appName = appName;
		this.remoteOnlpArrayUri = remoteOnlpArrayUri;
	}

	public abstract boolean checkUpdate() throws JAXBException, IOException;

	protected abstract void doUpdate(OnlpType localOnlpFile, OnlpType remoteOnlpFile) throws IOException, JAXBException;

	/** The descriptor from the first URI that answers. */
	protected OnlpType getRemoteOnlpFile() throws IOException {
		for (URI uri : remoteOnlpArrayUri) {
			try {
				OnlpType onlp = JAXB.unmarshal(uri, OnlpType.class);
				remoteOnlpUri = uri;
				return onlp;
			} catch (Exception e) {
				logger.warn("No descriptor at " + uri, e);
			}
		}
		throw new IOException("No host found");
	}

	/** The descriptor of the installed version, or null when none is installed. */
	public OnlpType getCurrentOnlpFile() {
		Path onlpPath = getBasePath(appName).resolve("onlp.xml");
		return Files.exists(onlpPath) ? JAXB.unmarshal(onlpPath.toFile(), OnlpType.class) : null;
	}

	private static Path getBasePath(String appName) {
		return Platform.getPlatform().getApplicationDataPath().resolve("." + appName).resolve("onlp");
	}

	public static Path getVersionBasePath(String appName, OnlpType onlp) {
		return onlp == null ? null : getBasePath(appName).resolve(onlp.getVersion());
	}

	/** The folder of the version's resources; the launcher writes its classpath jar into its parent. */
	public Path getVersionJarPath(OnlpType onlp) {
		return getVersionBasePath(appName, onlp).resolve("lib");
	}

	protected void prepareVersionPath(OnlpType onlp) throws IOException {
		Files.createDirectories(getVersionJarPath(onlp));
	}

	/** Deletes a folder with all it holds, or only what it holds. */
	protected void deleteFolder(Path folder, boolean onlyContent) throws IOException {
		if (folder == null || !Files.exists(folder))
			return;
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(folder)) {
			paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path path : paths)
			if (!onlyContent || !path.equals(folder))
				Files.delete(path);
	}

	public String extractFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
