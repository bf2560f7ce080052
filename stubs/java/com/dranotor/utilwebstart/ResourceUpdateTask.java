/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart;

import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/** Downloads one resource of the descriptor into the version's folder, and unpacks it when it is a .tar.gz. */
public class ResourceUpdateTask implements Callable<Void> {

	private final IProgressListener progressListener;
	private final Path versionJarPath;
	private final ResourceType resource;
	private final UpdateChecker updateChecker;
	private final URI remoteOnlpUri;

	public ResourceUpdateTask(IProgressListener progressListener, Path versionJarPath, ResourceType resource,
			OnlpType localOnlpFile, UpdateChecker updateChecker, URI remoteOnlpUri) {
		this.progressListener = progressListener;
		this.versionJarPath = versionJarPath;
		this.resource = resource;
		this.updateChecker = updateChecker;
		this.remoteOnlpUri = remoteOnlpUri;
	}

	@Override
	public Void call() throws Exception {
		Path target = versionJarPath.resolve(updateChecker.extractFileName(resource.getPath()));
		try (InputStream in = remoteOnlpUri.resolve(resource.getPath()).toURL().openStream()) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		if (target.toString().endsWith(".tar.gz")) {
			try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(target)))) {
				for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
					Path path = versionJarPath.resolve(entry.getName());
					if (entry.isDirectory()) {
						Files.createDirectories(path);
					} else {
						Files.createDirectories(path.getParent());
						Files.copy(tar, path, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		progressListener.workDone(resource.getSize());
		return null;
	}
}
