/*
 * Extends the library's update checker so that a new application version is downloaded with
 * duplicate resource paths filtered out, and so that the JVM is checked on every launch.
 * checkUpdate compares the local and remote version strings: if they are equal only doUpdateJvm
 * runs. Otherwise doUpdate downloads every resource in a thread pool and runs the JVM update
 * alongside. It then waits for all downloads, stores the remote descriptor as onlp.xml and deletes
 * the previous version folder. Resource and JVM sizes of null or zero are replaced by small
 * defaults before being added to the progress listener's pending work.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import com.dranotor.utilwebstart.IProgressListener;
import com.dranotor.utilwebstart.ResourceUpdateTask;
import com.dranotor.utilwebstart.UpdateChecker;
import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;
import com.utilmize.utilnative.Platform;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;

import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpdateCheckerFixed
 * <p>
 * Modificaciones realizadas para descartar los recursos idénticos que provocaban conflictos en las descargas
 */
public class UpdateCheckerFixed extends UpdateChecker {

	private static final Logger logger = LoggerFactory.getLogger(UpdateCheckerFixed.class);
	
	/**
	 * Placeholder weight added to pending progress work for a resource whose declared size is null
	 * or zero; the JVM uses 100 instead.
	 */
	private final long DEFAULT_RESOURCE_SIZE = 1;
	private final long DEFAULT_JVM_SIZE = 100;

	
	private static Path getBasePath(String appName) {

		return Platform.getPlatform().getApplicationDataPath().resolve("." + appName).resolve("onlp");
	}

	public UpdateCheckerFixed(IProgressListener progressListener, String appName, URI[] remoteOnlpArrayUri) throws IOException {
		super(progressListener, appName, remoteOnlpArrayUri);
	}

	@Override
	protected void doUpdate(OnlpType localOnlpFile, OnlpType remoteOnlpFile)
			throws IOException, JAXBException, ZipException {
			
		logger.info("Downloading version files.");

		prepareVersionPath(remoteOnlpFile);

		Path versionJarPath = getVersionJarPath(remoteOnlpFile);

		Files.createDirectories(versionJarPath);

		ExecutorService executor = Executors.newFixedThreadPool(nThreads);

		// Futuros de las descargas, para comprobar si alguna incurre en
		// Exception.
		List<Future<Void>> futures = new ArrayList<>();


		// Keeping only the first resource per path stops the same file from being downloaded by
		// two tasks at once.
		Set<ResourceType> resources = removeDuplicateResources(remoteOnlpFile.getResource());

		for (ResourceType resource : resources) {

			if (resource.getSize() == null || resource.getSize().longValue() == 0L)
				resource.setSize(DEFAULT_RESOURCE_SIZE);
			
			progressListener.addPendingWork(resource.getSize());

			futures.add(executor.submit(
					new ResourceUpdateTask(progressListener, versionJarPath, resource, localOnlpFile, this, remoteOnlpUri)));
		}
		// shutdown accepts no new tasks but lets the submitted downloads keep running, so the JVM
		// update below overlaps with them.
		executor.shutdown();

		doUpdateJvm(localOnlpFile, remoteOnlpFile);
		
		// All the futures are collected and checked
		boolean hasError = false;
		// Every future is awaited even after a failure, so all downloads finish before the single
		// IOException is thrown. In that case onlp.xml is not rewritten and the old version folder
		// stays.
		for (Future<Void> f : futures) {
			try {
				f.get();
			} catch (Exception error) {
				logger.error(null, error);
				hasError = true;
			}
		}

		if (hasError) {
			throw new IOException("Error retrieving libraries, please try again later");
		}

		// The descriptor is written only after all resources succeeded, so the next launch sees
		// this version as current and skips the download.
		Path onlpPath = getBasePath(appName).resolve("onlp.xml");
		Files.deleteIfExists(onlpPath);
		JAXB.marshal(remoteOnlpFile, onlpPath.toFile());

		deleteFolder(getVersionBasePath(appName, localOnlpFile), false);
	}

	private Set<ResourceType> removeDuplicateResources(List<ResourceType> resources) {
		
		Set<ResourceType> result = new HashSet<ResourceType>();
		
		Set<String> addedResource = new HashSet<String>();
		
		for (ResourceType resource:resources){
			// Example: paths a.jar, b.jar, a.jar keep the first two resources and log the third.
			// The result is a HashSet, so submission order need not match the list.
			if (addedResource.contains(resource.getPath()))
			{	
				// already in result
				logger.warn("Skip resource (duplicated)" + resource.getPath());					
			
			}else{
				//add resource to result
				result.add(resource);
				addedResource.add(resource.getPath());
			}
		}
		return result;
	}

	protected void doUpdateJvm(OnlpType localOnlpFile, OnlpType remoteOnlpFile)
			throws IOException, JAXBException, ZipException {
			
		logger.info("Update JVM version files.");

		prepareVersionPath(remoteOnlpFile);

		ExecutorService executor = Executors.newFixedThreadPool(nThreads);

		List<Future<Void>> futures = new ArrayList<>();

		if (remoteOnlpFile.getJava().getSize() == null || remoteOnlpFile.getJava().getSize().longValue() == 0L)
			remoteOnlpFile.getJava().setSize(DEFAULT_JVM_SIZE);
		progressListener.addPendingWork(remoteOnlpFile.getJava().getSize());

		Future<Void> f = executor.submit(new JvmUpdateTaskFixed(progressListener, appName, localOnlpFile, remoteOnlpFile, remoteOnlpUri));
		executor.shutdown();
		try {
			// A JVM failure is logged, not rethrown, so the update and the launch go on. The
			// launcher then tries its other JVM locations.
			f.get();
		} catch (Exception error) {
			logger.error("Error actualizando JVM",error);
		}
	}

	@Override
	public boolean checkUpdate() throws JAXBException, IOException, ZipException {
			
		logger.info("Checking for new version.");

		OnlpType currentOnlpFile = getCurrentOnlpFile();
		OnlpType remoteOnlpFile = getRemoteOnlpFile();
		// A null local descriptor or version always counts as a new version and leads to a full
		// download.
		if (currentOnlpFile != null && currentOnlpFile.getVersion() != null && currentOnlpFile.getVersion().equals(remoteOnlpFile.getVersion())) {
			doUpdateJvm(currentOnlpFile, remoteOnlpFile);
			logger.info("There is not a new version available.");

			return false;
		}
		logger.info("There is a new version available -> {}", remoteOnlpFile.getVersion());

		doUpdate(currentOnlpFile, remoteOnlpFile);

		return true;
	}

	/**
	 * Resolves <application data>/.<appName>/jvm/<version>; the launcher appends bin to this to
	 * find the java executable.
	 */
	public static Path getJvmVersionBasePath(String appName, String version) {

		return Platform.getPlatform().getApplicationDataPath().resolve("." + appName).resolve("jvm").resolve(version);
	}

}
