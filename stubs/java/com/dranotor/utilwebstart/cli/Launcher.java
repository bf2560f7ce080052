/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Launcher {

	private Launcher() {
		super();
	}

	/** Reads an .oad file: a properties file with name, splash, url and commandPrompt. */
	public static Properties loadOadFile(String path) throws IOException {
		Properties prop = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			prop.load(in);
		}
		return prop;
	}

	public static void showUsage() {
		System.out.println("Usage:\n"
				+ "  launcher                  reads startup.oad from the working folder\n"
				+ "  launcher <file.oad>       reads that .oad file\n"
				+ "  launcher <name> <urls>    an application name and its descriptor URLs, separated by ';'");
	}
}
