/*
 * Checks that LauncherConfig reads launcherConfig.pref from the user's .appName folder and gives
 * null for a key whose value is blank.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherConfigTest {

	@Test
	void readsLauncherConfigAndTakesABlankValueAsNull(@TempDir Path home) throws Exception {
		// The property stays set for the rest of the JVM, so later tests in the same run also see
		// this folder unless they set their own.
		System.setProperty("user.home", home.toString());
		// onlpExperimental's value is one space, the blank case that must read as null.
		Files.writeString(Files.createDirectories(home.resolve(".app")).resolve("launcherConfig.pref"),
				"forcedJvmVersion=11\nonlpExperimental= \n");

		assertEquals("11", LauncherConfig.getForcedJvmVersion("app"));
		assertNull(LauncherConfig.getOnlpExperimental("app"));
	}
}
