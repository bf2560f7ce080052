/*
 * Each test gets fresh home, work and site folders, with version 1.0 published. The start tests
 * run SwingLauncherFixed through launch, with user.home pointed at home and the work folder as the
 * working directory, then wait for launched.txt. endsErrorsInADialog instead runs the launcher
 * inside this JVM, overriding invokeErrorFrame to collect the messages.
 */
package com.dranotor.opentach.desktopclient.core.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The starts of the launcher, each in a JVM of its own since it ends in System.exit, under the display that xvfb-run
 * gives; the stand-in application that it starts writes launched.txt in the working folder.
 */
class SwingLauncherFixedTest {

	@TempDir
	Path dir;
	Path home;
	Path work;
	LoopbackSite site;

	@BeforeEach
	void publish() throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		work = Files.createDirectories(dir.resolve("work"));
		site = new LoopbackSite(dir.resolve("site"));
		site.publish("1.0");
	}

	@AfterEach
	void stop() {
		site.close();
	}

	@Test
	void startsWithStartupOad() throws Exception {
		// With no arguments the launcher reads startup.oad from its working folder.
		Files.writeString(work.resolve("startup.oad"), "name=demo\nurl=" + site.url() + "\ncommandPrompt=true\n");

		launch();
		assertLaunched("demo");
	}

	@Test
	void startsWithAnOadFileTryingOnlpExperimentalFirst() throws Exception {
		// The URL in the .oad points at a closed port, so the app can start only through the
		// onlpExperimental URL from launcherConfig.pref.
		Path oad = Files.writeString(dir.resolve("demo.oad"), "name=demo\nurl=" + LoopbackSite.closedUrl() + "\ncommandPrompt=true\n");
		writeLauncherConfig("demo", "onlpExperimental=" + site.url());

		launch(oad.toString());
		assertLaunched("demo");
	}

	@Test
	void startsWithANameAndUrlsOnTheForcedJvm() throws Exception {
		// A java link under .other/jvm/forced makes the JVM version forced already present under
		// the launcher's home.
		Path bin = Files.createDirectories(home.resolve(".other/jvm/forced/bin"));
		Files.createSymbolicLink(bin.resolve("java"), Paths.get(System.getProperty("java.home"), "bin", "java"));
		writeLauncherConfig("other", "forcedJvmVersion=forced");

		// The URLs are joined with ';' and the first one is closed, so the launcher must move on
		// to the second.
		launch("other", LoopbackSite.closedUrl() + ";" + site.url());
		assertLaunched("other");
	}

	@Test
	void showsTheUsageForOtherArguments() throws Exception {
		// Three arguments match none of the usage forms. The pause gives any wrongly started app
		// time to write launched.txt before its absence is checked.
		assertTrue(launch("a", "b", "c").contains("Usage"));
		Thread.sleep(1000);
		assertFalse(Files.exists(work.resolve("launched.txt")));
	}

	@Test
	void endsErrorsInADialog() throws Exception {
		// The in-process launcher reads this home; the child processes get it through -Duser.home
		// instead.
		System.setProperty("user.home", home.toString());
		List<String> dialogs = new ArrayList<>();
		SwingLauncherFixed launcher = new SwingLauncherFixed() {
			@Override
			void invokeErrorFrame(String message) {
				dialogs.add(message);
			}
		};

		// The three calls fail in turn: a missing .oad file, a descriptor URL where nothing
		// answers, and a descriptor whose app.jar now returns 404.
		launcher.launch(new String[] { "missing.oad" });
		launcher.launch(new String[] { "demo", LoopbackSite.closedUrl() });
		Files.delete(site.folder.resolve("app.jar"));
		launcher.launch(new String[] { "demo", site.url() });

		assertEquals(Arrays.asList("Recurso no encontrado: missing.oad",
				"Error lanzando la aplicación: Servidor no disponible en estos momentos",
				"Error lanzando la aplicación: Error retrieving libraries, please try again later"), dialogs);
	}

	private void writeLauncherConfig(String appName, String line) throws Exception {
		Files.writeString(Files.createDirectories(home.resolve("." + appName)).resolve("launcherConfig.pref"), line);
	}

	/** Runs the launcher in the working folder and gives what it printed. */
	private String launch(String... args) throws Exception {
		// The launcher runs on this test's own java binary and classpath.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), SwingLauncherFixed.class.getName()));
		command.addAll(Arrays.asList(args));
		Path log = dir.resolve("launcher.log");
		// Output and errors go to one file, so the child never blocks on a full pipe that nobody
		// reads.
		Process launcher = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// After 30 seconds the launcher is killed, and whatever it wrote so far is returned.
		if (!launcher.waitFor(30, TimeUnit.SECONDS))
			launcher.destroyForcibly();
		return Files.readString(log);
	}

	private void assertLaunched(String appName) throws Exception {
		Path launched = work.resolve("launched.txt");
		// Polls up to 100 times at 100 ms, about 10 seconds, because the file can appear after the
		// launcher process has ended.
		for (int i = 0; i < 100 && !Files.exists(launched); i++)
			Thread.sleep(100);
		String line = Files.readString(launched);
		// The space after the app name keeps demo from also matching a name such as demo2.
		assertTrue(line.startsWith("args=first second launcherAppName=" + appName + " "), line);
		assertTrue(line.contains("greeting=hello"), line);
	}
}
