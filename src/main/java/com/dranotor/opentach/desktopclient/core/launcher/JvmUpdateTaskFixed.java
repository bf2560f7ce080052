/*
 * Installs the JVM that the remote descriptor names. When the folder that
 * UpdateCheckerFixed.getJvmVersionBasePath gives for that JVM's version does not exist yet, the
 * task downloads the zip at the descriptor's java path to a temporary file and unpacks it into
 * that folder. In either case it then reports the JVM's declared size to the progress listener.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import com.dranotor.utilwebstart.IProgressListener;
import com.dranotor.utilwebstart.onlp.OnlpType;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import net.lingala.zip4j.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Descarga y descomprime la JVM del onlp remoto en jvm/&lt;version&gt; si aún no está instalada
 */
public class JvmUpdateTaskFixed implements Callable<Void> {

	private static final Logger logger = LoggerFactory.getLogger(JvmUpdateTaskFixed.class);

	private final IProgressListener progressListener;
	private final String appName;
	private final OnlpType remoteOnlpFile;
	private final URI remoteOnlpUri;

	public JvmUpdateTaskFixed(IProgressListener progressListener, String appName, OnlpType localOnlpFile,
			OnlpType remoteOnlpFile, URI remoteOnlpUri) {
		this.progressListener = progressListener;
		this.appName = appName;
		this.remoteOnlpFile = remoteOnlpFile;
		this.remoteOnlpUri = remoteOnlpUri;
	}

	@Override
	public Void call() throws Exception {

		Path jvmPath = UpdateCheckerFixed.getJvmVersionBasePath(appName, remoteOnlpFile.getJava().getVersion());

		if (!Files.exists(jvmPath)) {
			URI jvmUri = remoteOnlpUri.resolve(remoteOnlpFile.getJava().getPath());
			logger.info("Downloading JVM {}", jvmUri);

			// The download goes to a file first because zip4j's ZipFile reads from a file, not
			// from a stream.
			Path zipPath = Files.createTempFile("jvm", ".zip");
			try (InputStream in = jvmUri.toURL().openStream()) {
				Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);
			}
			try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
				// Entries keep their paths, so an entry bin/java lands at jvmPath/bin/java, which
				// is what UpdateCheckerFixedTest checks.
				zipFile.extractAll(jvmPath.toString());
			} finally {
				// The temporary zip is deleted whether the extraction succeeds or throws.
				Files.delete(zipPath);
			}
		}

		// This is reported even when nothing was downloaded, so a JVM that is already installed
		// still counts as done work.
		progressListener.workDone(remoteOnlpFile.getJava().getSize());
		return null;
	}
}
