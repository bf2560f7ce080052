/*
 * Reads optional launcher overrides from a per-user properties file. Each of the two public
 * getters looks up one key, and every lookup re-reads and parses the whole file. The file lives at
 * .<appName>/launcherConfig.pref under APPDATA, or under the home directory when APPDATA is unset
 * (with Library/Application Support appended on macOS). A missing file, a blank value or any error
 * gives null instead of an exception.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que gestiona el properties con opciones de lanzamiento que persisten si queremos cambiarlas
 * sin lanzar en web start.
 */
public class LauncherConfig {

	private static final Logger logger = LoggerFactory.getLogger(LauncherConfig.class);
	
	private static final String PROP_ONLP_EXPERIMENTAL = "onlpExperimental";
	private static final String PROP_FORCED_JVM = "forcedJvmVersion";
	private static final String FILE_NAME = "launcherConfig.pref";
	
	private LauncherConfig() {
		super();
	}

	
	private static String getProperty(String key,String appName) {
		
		String prop = null;
		try {
		Properties launcherConfig = getLauncherConfig(appName);
		prop = launcherConfig.getProperty(key);
		// Whitespace-only values count as absent, so a line like "forcedJvmVersion=   " gives
		// null, just as a missing key does.
		prop = prop != null && prop.trim().isEmpty() ? null : prop;
		
		if (prop==null)
			logger.warn("Non detected " + key +" in  "+ launcherConfig);
		
	} catch (Exception e) {
		// Errors are logged and swallowed, so callers only ever see null, which the launcher
		// treats as no override.
		logger.error("Error getting " + key,e);
	}
		
	return prop;
		
	}
	
	
	public static String getForcedJvmVersion(String appName) {
		return getProperty(PROP_FORCED_JVM,appName);
	}

	public static String getOnlpExperimental(String appName) {
		
		return getProperty(PROP_ONLP_EXPERIMENTAL,appName);
		
	}
	
	/**
	 * Aquí se leen las opciones de lanzamiento del fichero de configuración
	 * 
	 * @param appName
	 * @return propiedades leídas (vacías si no existe el fichero)
	 */
	private static Properties getLauncherConfig(String appName) {
		Properties launcherConfig =  new Properties();
		Path launcherConfigPath = getLauncherConfigPath(appName);
		// A null path (no usable user folder) or an absent file leaves the returned Properties
		// empty, so every key lookup yields null.
		if (launcherConfigPath!=null && Files.exists(launcherConfigPath)) {
			
			try (InputStream fis = Files.newInputStream(launcherConfigPath)) {
					launcherConfig.load(fis);
					
				} catch (Exception e) {
				logger.error("Error cargando launcherConfigPath",e);
			}
		}
		return launcherConfig;
	}
	
	private static Path getLauncherConfigPath(String appName) {
		appName = appName == null ? "opentach" : appName;
		Path launcherConfigPath = null;

		try {
			String userFolder = System.getenv("APPDATA");
			logger.warn("-appdata = " + userFolder + "\n -user.home =  " + System.getProperty("user.home") + "\n -isMacOS()=  " + isMacOS());
			
			// APPDATA is normally set only on Windows, so elsewhere the home directory is used,
			// with the macOS application-support subfolder added when the OS name contains mac or
			// darwin.
			if (userFolder==null || "".equals(userFolder)) {
				userFolder = System.getProperty("user.home");
				if (userFolder != null && isMacOS())
					userFolder = userFolder + "/Library/Application Support";
			}
			
			if (userFolder != null  && !"".equals(userFolder))
				launcherConfigPath = Paths.get(userFolder, "." + appName, FILE_NAME);
			logger.warn("- lastuserFolder = " + userFolder);

		} catch (Exception e) {
			logger.error(null, e);
		}
		logger.warn("- launcherConfigPath = " + launcherConfigPath);
		return launcherConfigPath;
	}

	private static boolean isMacOS() {
		
		String os = System.getProperty("os.name").toLowerCase();
		
		logger.warn("System.getProperty(os.name)" + os);

		return os.contains("mac") || os.contains("darwin");
	}

}
