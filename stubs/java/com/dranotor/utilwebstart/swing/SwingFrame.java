/*
 * Stand-in for the launcher's outside library com.dranotor.utilwebstart: only the members that the launcher calls.
 */
package com.dranotor.utilwebstart.swing;

import com.dranotor.utilwebstart.IProgressListener;

import java.awt.BorderLayout;
import java.awt.MediaTracker;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Splash window: the application's name, its splash image and the progress of the update. */
public class SwingFrame extends JFrame implements IProgressListener {

	private static final Logger logger = LoggerFactory.getLogger(SwingFrame.class);

	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private long pendingWork;
	private long doneWork;

	public SwingFrame(String appName, String urlSplashImage) {
		super(appName);
		try {
			// a URL, or a file name relative to the working folder
			ImageIcon splash = new ImageIcon(Paths.get("").toUri().resolve(urlSplashImage).toURL());
			if (splash.getImageLoadStatus() == MediaTracker.COMPLETE)
				add(new JLabel(splash), BorderLayout.CENTER);
		} catch (Exception e) {
			logger.warn("Splash image not loaded: " + urlSplashImage, e);
		}
		progressBar.setStringPainted(true);
		add(progressBar, BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	@Override
	public synchronized void addPendingWork(long work) {
		pendingWork += work;
		showProgress();
	}

	@Override
	public synchronized void workDone(long work) {
		doneWork += work;
		showProgress();
	}

	private void showProgress() {
		int percent = (int) (100 * doneWork / pendingWork);
		SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
	}
}
