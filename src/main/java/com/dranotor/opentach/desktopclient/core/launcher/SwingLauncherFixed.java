package com.dranotor.opentach.desktopclient.core.launcher;

import com.dranotor.utilwebstart.cli.Launcher;
import com.dranotor.utilwebstart.onlp.OnlpType;
import com.dranotor.utilwebstart.onlp.ResourceType;
import com.dranotor.utilwebstart.swing.SwingFrame;
import com.dranotor.utilwebstart.swing.SwingTools;

import com.utilmize.utilnative.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher. Controlador del lanzamiento de nuestra aplicación
 *
 */
public class SwingLauncherFixed {

	private static final Logger logger = LoggerFactory.getLogger(SwingLauncherFixed.class);
	
	private static final String PROP_ONLP_EXPERIMENTAL = "onlpExperimental";


	public static void main(String[] args) {

		UpdateCheckerFixed.DEFAULT_NUM_THREADS = 4;
		
		SwingLauncherFixed launcher = new SwingLauncherFixed();
		launcher.launch(args);
	}

	/**
	 * Lanzamos la aplicación creando el comando a ejecutar con cmdArray que es una lista de argumentos que se pasa a Runtime.exec().
	 * 
	 * @param args
	 */
	protected void launch(String[] args) {

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception error) {
			logger.error(null, error);
		}

		String urlSplashImage = null;

		try {
			for (String arg : args)
				logger.debug("Argument: {}", arg);

			boolean error = false;

			// Get names and urls of the properties file
			String appName = null;
			URI[] remoteOnlpArrayUri = null;
			boolean commandPrompt = false;
			if (args.length == 0) {

				Properties prop = Launcher.loadOadFile("startup.oad");
				appName = prop.getProperty("name");
				urlSplashImage = prop.getProperty("splash");
				String urlExperimental = LauncherConfig.getOnlpExperimental(appName);
				String urlString = ((urlExperimental != null) ? urlExperimental + ";" : "") + prop.getProperty("url");

				commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
				
				remoteOnlpArrayUri = getURIs(urlString);
				
			} else if (args.length == 1) {

				Properties prop = Launcher.loadOadFile(args[0]);
				appName = prop.getProperty("name");
				urlSplashImage = prop.getProperty("splash");

				String urlExperimental = LauncherConfig.getOnlpExperimental(appName);
				String urlString = ((urlExperimental != null) ? urlExperimental + ";" : "") + prop.getProperty("url");

				
				commandPrompt = Boolean.parseBoolean(prop.getProperty("commandPrompt", "false"));
				
				remoteOnlpArrayUri = getURIs(urlString);
				
			} else if (args.length == 2) { 

				appName = args[0];
				String urlExperimental = LauncherConfig.getOnlpExperimental(appName);
				String urlString = ((urlExperimental != null) ? urlExperimental + ";" : "") + args[1];

				remoteOnlpArrayUri = getURIs(urlString);
				
			} else {
				Launcher.showUsage();
				error = true;
			}

			if (!error) {

				UpdateCheckerFixed updateChecker = getUpdateChecker(appName, remoteOnlpArrayUri,
						(urlSplashImage != null) ? urlSplashImage : "loading.gif");
				
				//Este chequeo descarga todas las librerias y su jvm si no están disponibles
				updateChecker.checkUpdate();

				String[] cmdArray = composeCommandFixed(updateChecker, commandPrompt,appName);

				logger.info("isMacOS: "+ Platform.getPlatform().isMacOS());
				
				logger.info("Executing app... Command={}",
						Arrays.asList(cmdArray).stream().collect(Collectors.joining(" ")));

				Process process = Runtime.getRuntime().exec(cmdArray);

				if (isAlive(process)){
					logger.info("Process launched (*Theorical)");

				}
				else {
					invokeErrorFrame("Couldn't create process");
				}
			}

			logger.info("Finished");
			SwingTools.systemExit(0);

		} catch (Exception ex) {
			logger.error("E_LAUNCHING_APP", ex);
			String msg = ex.getMessage();
			
			switch (msg == null ? "" : msg.toLowerCase()) {
			case "no host found":
				msg ="Servidor no disponible en estos momentos";
				break;
			default:
				break;
			}
			
			if (ex instanceof FileNotFoundException || ex instanceof NoSuchFileException)
				invokeErrorFrame("Recurso no encontrado: " + msg);
			else
				invokeErrorFrame("Error lanzando la aplicación: " + msg );
		}
	}

	private URI[] getURIs(String urlString) throws URISyntaxException{
			StringTokenizer st = new StringTokenizer(urlString, ";");
			
			URI[] uris = new URI[st.countTokens()];
			int i = 0;
			while (st.hasMoreElements())
				uris[i++] = new URI( (String) st.nextElement());
			return uris;
	}
	
	/**
	 * Comprueba si el proceso lanzado sigue vivo
	 * 
	 * @param process
	 */
	public boolean isAlive(Process process) {

		try {
			// Si sale por aquí es que ya ha cerrado
			process.exitValue();

			return false;

		} catch (IllegalThreadStateException e) {
			// Si sale por aquí es que el thread hijo sigue vivo
			logger.trace("E_CHEKING_ALIVE", e);
			return true;
		}

	}

	void invokeErrorFrame(String message) {
		JOptionPane.showMessageDialog(null, message, "Error found", JOptionPane.ERROR_MESSAGE);

		SwingTools.systemExit(-2);
	}

	/**
	 * Creamos UpdateChecker
	 * 
	 * @param appName
	 * @param remoteOnlpUri
	 * @param urlSplashImage
	 * @return
	 */
	protected UpdateCheckerFixed getUpdateChecker(String appName, URI[] remoteOnlpUri, String urlSplashImage) throws IOException {

		SwingFrame swingFrame = new SwingFrame(appName, urlSplashImage);
		
		return new UpdateCheckerFixed(swingFrame, appName, remoteOnlpUri);
	}

	
	/**
	 * Se compone el comando con PATH+nombre de la jvm. (ruta del jar) 
	 * 
	 * @param updateChecker
	 * @param commandPrompt
	 * @return
	 * @throws URISyntaxException
	 * @throws JAXBException
	 */
	private String[] composeCommandFixed(UpdateCheckerFixed updateChecker, boolean commandPrompt, String appName) throws URISyntaxException, JAXBException {

		List<String> fullCommand = new ArrayList<String>();

		OnlpType currentOnlpFile = updateChecker.getCurrentOnlpFile();
		
		/* *************PATH+nombre de la jvm. (ruta del jar) ************ */
		
		Path execPath = null;
		String forcedJvmVersion = LauncherConfig.getForcedJvmVersion(appName);

		
		if (forcedJvmVersion != null) {		
			Path path = UpdateCheckerFixed.getJvmVersionBasePath(appName, forcedJvmVersion);
			execPath = path.resolve("bin");
		}

		
		if (execPath==null || !Files.exists(execPath)) {
			// Use preferred jvm
			Path path = UpdateCheckerFixed.getJvmVersionBasePath(appName, currentOnlpFile.getJava().getVersion());
			execPath = path.resolve("bin");
		}
		
		if (!Files.exists(execPath)) {
			// Lets try with an old local jvm
			Path path = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			execPath = path.getParent().resolve("jvm/bin");
		}
		if (!Files.exists(execPath) && Platform.getPlatform().isMacOS())
		{
			execPath=findMacJvmPath();
		}
		if (execPath != null && Files.exists(execPath)) {
			execPath = execPath
					.resolve(commandPrompt || !Platform.getPlatform().isWindows() ? "java" : "javaw");
			
			fullCommand.add(execPath.toString());
		}
		else{			
			fullCommand.add(commandPrompt || !Platform.getPlatform().isWindows() ? "java" : "javaw");
		}

		/* ******** Seguimos con Xms y Xmx --------------------------------------------- */

		if (currentOnlpFile.getMemory() != null) {
			if (currentOnlpFile.getMemory().getXms() != null) {
				fullCommand.add("-Xms" + currentOnlpFile.getMemory().getXms());
			}

			if (currentOnlpFile.getMemory().getXmx() != null) {
				fullCommand.add("-Xmx" + currentOnlpFile.getMemory().getXmx());
			}
		}

		/* ******** Seguimos con otros argumentos --------------------------------------------- */
		if (currentOnlpFile.getApplicationDesc().getEnvArgument() != null) {
			for (String envArg : currentOnlpFile.getApplicationDesc().getEnvArgument()) {
				fullCommand.add(envArg);
			}
		}

		/* ********* generamos jar con manifest classpath: --------------------------------------- */
		
		try {
			// Creamos archivo temporal .jar en el directorio de ejecucion
			File targetJarFile;
			
			targetJarFile = File.createTempFile("classpath", ".jar", updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile()).getParent().toFile());

			// Creamos jar con un manifest con una string con cada uno de los
			// jars.
			JarTools.createJarWithClassPath(targetJarFile, composeClasspathForManifest(updateChecker));

			String jarFilePath = targetJarFile.getAbsolutePath();
			if (Platform.getPlatform().isMacOS())
				jarFilePath = jarFilePath.replaceAll(" ", "\\ ");
			else if (Platform.getPlatform().isWindows())
				jarFilePath = "\"" + jarFilePath + "\"";
			
			fullCommand.add("-classpath");
			fullCommand.add(targetJarFile.toString().contains(" ") ? jarFilePath : targetJarFile.toString());

		} catch (Exception err) {
			// Fallo
			logger.error("E_BUILDING_CLASSPATH_FILE",err);
			throw new RuntimeException("E_BUILDING_CLASSPATH_FILE", err);
		}

		/* Icon in MacOS --------------------------------------------------------------- */
		if (Platform.getPlatform().isMacOS()) {
			try {
				String iconPath = getIconPath(appName);
				fullCommand.add("-Xdock:icon=" + iconPath);
			} catch (Exception e) {
				logger.error("didn't find local .icns file",e);
			}
		}

		/* nombre de la aplicación para el proceso lanzado */
		fullCommand.add("-DlauncherAppName=" + appName);

		/* ----------------------------------------------------------------------------- */
		fullCommand.add(currentOnlpFile.getApplicationDesc().getMainClass());

		for (String arg : currentOnlpFile.getApplicationDesc().getArgument()) {
			fullCommand.add(arg);
		}
				
		return fullCommand.toArray(new String[0]);
	}
	
	private Path findMacJvmPath() {
		Path jvmPath = null;
		try {
			Path execPath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			Path binDirectoryPath = execPath.resolve("../../runtime/Contents/Home/bin").normalize();
			File binDirectory = binDirectoryPath.toFile();
			if (binDirectory.exists() && binDirectory.isDirectory()) {
				jvmPath = binDirectoryPath;
			}
		} catch (URISyntaxException e) {
			logger.error("E_FINDING_MAC_JVM_PATH",e);
		} 
		return jvmPath;
	}

	private File createTempClassPathFile(String classpathContent, UpdateCheckerFixed updateChecker) {

		try {
			File f = null;

			if (Platform.getPlatform().isMacOS()) {

				f = File.createTempFile("classpath", ".txt",
						updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile()).getParent().toFile());
			} else
				f = File.createTempFile("classpath", ".txt");

			try (FileWriter fw = new FileWriter(f))

			{
				fw.write("-classpath ");
				fw.write(classpathContent);
				fw.flush();
			}

			return f;

		} catch (IOException err) {
			throw new RuntimeException("E_COMPOSING_CLASSPATH", err);
		}
	}

	/*** 
	 * obtenemos lista de rutas de librerias (separadas por SO)
	 * @param updateChecker
	 * @return
	 */
	private List<String> getClassPathEntries(UpdateCheckerFixed updateChecker) {

		List<String> cps = new ArrayList<String>();

		//ruta directorio versión actual
		Path versionJarPath = updateChecker.getVersionJarPath(updateChecker.getCurrentOnlpFile());
		
		//metemos el nombre de la carpeta de la version
		String parentDirJars = versionJarPath.getFileName().toString();

		//Listado de jars
		List<ResourceType> resources = updateChecker.getCurrentOnlpFile().getResource();

		for (ResourceType resource : resources) {

			String fileName = updateChecker.extractFileName(resource.getPath());

			if (fileName.endsWith(".tar.gz"))
				fileName = fileName.substring(0, fileName.lastIndexOf(".tar.gz"));

			//de esta forma el main está el primero en la lista.
			if (resource.isMain())
				cps.add(0, parentDirJars +File.separator+  fileName);

			else
				cps.add(parentDirJars+ File.separator+  fileName);

		}

		return cps;
	}

	/**
	 * Construye un string que describe todos los classpath necesarios para ejecutar el
	 * programa. Las rutas se obtienen del updateChecker. La string se construye con el
	 * siguiente formato, <br>
	 * rutaJar1;rutaJar2;...;rutaJarN <br>
	 * entrecomillando las rutas que contienen espacios.
	 * 
	 * Los jar se separan mediante el simbolo &quot;:&quot; en Linux y Mac, y
	 * &quot;;&quot; en cualquier otro Sistema operativo. Al final se borra el
	 * separador sobrante.
	 * 
	 * @param updateChecker
	 * @return String
	 * @throws JAXBException
	 */
	protected String composeClasspathFixed(UpdateCheckerFixed updateChecker) throws JAXBException {

		List<String> cps = getClassPathEntries(updateChecker);
		StringBuilder sb = new StringBuilder();

		String classpathSeparator = (Platform.getPlatform().isLinux() || Platform.getPlatform().isMacOS()) ? ":" : ";";

		// generamos lista de jars con separador
		for (String line : cps) {

			sb.append(line.contains(" ") ? "\"" + line + "\"" : line);
			sb.append(classpathSeparator);
		}

		sb = sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/***
	 * Genera String con las siguientes caracteristicas:
	 * -separador  " " 
	 * 
	 * -sin entrecomillas, con los espacios como %20
	 * 
	 * @param updateChecker
	 * @return
	 * @throws JAXBException
	 */

	protected String composeClasspathForManifest(UpdateCheckerFixed updateChecker) throws JAXBException {

		List<String> cps = getClassPathEntries(updateChecker);
		StringBuilder sb = new StringBuilder();

		String classpathSeparator = " ";

		// generamos lista de jars con separador
		for (String line : cps) {

			sb.append(line.replace(" ", "%20"));
			sb.append(classpathSeparator);
		}

		sb = sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	
	/***
	 * On Mac os we override application's icon
	 * @param appNameOadFile name in .OAD file (first row)
	 * @return .icns file path.
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	private String getIconPath(String appNameOadFile) throws URISyntaxException, IOException {

		/*
		 * .app
		 * Info.plist
		 * Contents
		 *     -> MacOS
		 *        --> JavaAppLauncher ...
		 * 
		 *     -> Resources
		 *        **IconName.icns**
		 * 
		 *  To retrieve icon name
		 *  Steps:
		 *   1- Path file jar
		 *   2- Go to .app folder
		 *   3- Go to icon name /Contents/resources/IconName.icns
		 */

		Path path = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());

		Path resourcesPath = path.getParent().getParent();
		
		Path iconPath = resourcesPath.resolve("Resources/" + appNameOadFile + ".icns");
		if (Files.exists(iconPath))
			return formatPathString(iconPath);
		
		Path canonicalPath = Paths.get(new File(".").getCanonicalPath());
		 
		File[] matches = findMatchesInDir(canonicalPath.toFile(), appNameOadFile);

		if (matches != null && matches.length > 0) {
			String appName = matches[0].getName();
			iconPath = canonicalPath.resolve(Paths.get(appName,"Contents/Resources/" + appNameOadFile + ".icns"));

			if (Files.exists(iconPath)) {
				return formatPathString(iconPath);  
			}
		} 
		
		logger.error("E_DIDN'T_FOUND_ICON");
		throw new IOException();
		 
	}
	

	/***
	 * Ficheros del directorio cuyo nombre empieza por fileName
	 * @param dir
	 * @param fileName
	 * @return
	 */
	private File[] findMatchesInDir (File dir, String fileName) {
		return dir.listFiles((parentDir, name) -> name.startsWith(fileName));
	}

	private String formatPathString(Path path) {
		String pathString = path.toString();
		return pathString.replaceAll(" ", "\\ ");
	}
		
}
