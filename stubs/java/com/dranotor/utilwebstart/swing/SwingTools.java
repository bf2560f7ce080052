/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart.swing;

public class SwingTools {

	private SwingTools() {
		super();
	}

	public static void systemExit(int status) {
		System.exit(status);
	}
}
