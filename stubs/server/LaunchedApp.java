/*
 * Stand-in for the application that the launcher starts: appends one line to launched.txt in its working folder.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class LaunchedApp {

	public static void main(String[] args) throws Exception {
		String line = "args=" + String.join(" ", args) + " launcherAppName=" + System.getProperty("launcherAppName")
				+ " java.home=" + System.getProperty("java.home") + " greeting=" + System.getProperty("greeting") + System.lineSeparator();
		Files.writeString(Paths.get("launched.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
