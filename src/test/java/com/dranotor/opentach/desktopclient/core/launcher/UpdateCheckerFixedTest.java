/*
 * Runs UpdateCheckerFixed against a LoopbackSite that serves a one-entry jvm.zip. The first check
 * installs version 1.0 and its JVM. A second check with nothing new fetches nothing. Publishing
 * 2.0 installs the new version and removes the old one. The progress listener ignores its calls,
 * because only files and request counts are checked.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotor.utilwebstart.IProgressListener;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerFixedTest {

	private final IProgressListener progress = new IProgressListener() {
		@Override
		public void addPendingWork(long work) {
		}

		@Override
		public void workDone(long work) {
		}
	};

	@Test
	void installsEachVersionOnceWithItsJvm(@TempDir Path dir) throws Exception {
		// Installs go under user.home when APPDATA is unset, as Platform.getApplicationDataPath
		// decides.
		System.setProperty("user.home", dir.toString());
		Path app = dir.resolve(".app");
		// The zip is written into the site folder before the server starts and holds one empty
		// entry, bin/java, which is enough to show where it was unpacked.
		try (ZipOutputStream jvm = new ZipOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve("site")).resolve("jvm.zip")))) {
			jvm.putNextEntry(new ZipEntry("bin/java"));
		}
		try (LoopbackSite site = new LoopbackSite(dir.resolve("site"))) {
			site.publish("1.0");
			UpdateCheckerFixed checker = new UpdateCheckerFixed(progress, "app", new URI[] { URI.create(site.url()) });

			assertTrue(checker.checkUpdate());
			// hits counts requests, so exactly one download of app.jar has happened.
			assertEquals(1, site.hits.get("app.jar"));
			assertTrue(Files.exists(app.resolve("onlp/1.0/lib/app.jar")));
			assertEquals("1.0", checker.getCurrentOnlpFile().getVersion());
			assertTrue(Files.exists(app.resolve("jvm/17-jlink/bin/java")));

			// Nothing new was published, so the check gives false, and the counts that stay at 1
			// show that neither app.jar nor jvm.zip was fetched again.
			assertFalse(checker.checkUpdate());
			assertEquals(1, site.hits.get("app.jar"));
			assertEquals(1, site.hits.get("jvm.zip"));

			site.publish("2.0");
			assertTrue(checker.checkUpdate());
			assertTrue(Files.exists(app.resolve("onlp/2.0/lib/app.jar")));
			// Installing 2.0 also deletes the folder of 1.0.
			assertFalse(Files.exists(app.resolve("onlp/1.0")));
		}
	}
}
