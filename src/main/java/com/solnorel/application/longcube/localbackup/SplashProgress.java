/*
 * Forwards splash-screen progress ranges to one SplashProgressThread, started by the first call
 * whose range begins at zero.
 */
package com.solnorel.application.longcube.localbackup;

public class SplashProgress {

	private static SplashProgressThread thread = null;
	/**
	 * -1 means no range has been set yet.
	 */
	private static int startPercent = -1;
	private static int targetPercent = -1;

	public static void setProgress(int nextStartPercent, int nextTargetPercent) {

		if (startPercent == -1 && nextStartPercent == 0) {
			thread = new SplashProgressThread();
			thread.start();
		}

		startPercent = nextStartPercent;
		targetPercent = nextTargetPercent;
		thread.setProgress(startPercent, targetPercent);
		
	}
}
