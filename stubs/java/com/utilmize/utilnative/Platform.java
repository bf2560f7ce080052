/*
 * Stand-in for the launcher's outside library com.utilmize.utilnative: only the members that the launcher calls.
 */
package com.utilmize.utilnative;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Platform {

	private static final Platform PLATFORM = new Platform();

	public static Platform getPlatform() {
		return PLATFORM;
	}

	public boolean isMacOS() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.contains("mac") || os.contains("darwin");
	}

	public boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	public boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/** The folder that holds each application's {@code .<appName>/}, as LauncherConfig finds it. */
	public Path getApplicationDataPath() {
		String folder = System.getenv("APPDATA");
		if (folder == null || folder.isEmpty()) {
			folder = System.getProperty("user.home");
			if (isMacOS())
				folder = folder + "/Library/Application Support";
		}
		return Paths.get(folder);
	}
}
