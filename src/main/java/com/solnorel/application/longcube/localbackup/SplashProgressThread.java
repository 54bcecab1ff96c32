/*
 * Animates a progress bar on the JVM splash screen, moving from a start percentage to a target
 * percentage over two seconds. setProgress sets the range and restarts the clock. run redraws the
 * bar every 200 ms until startPercent reaches 100, or until the splash screen or its graphics is
 * gone.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SplashScreen;

class SplashProgressThread extends Thread {
	
	private static Color trackColor = new Color(40, 74,107);
	private static Color fillColor = new Color(140, 194, 238);
	private long durationMs = 2000;
	private int startPercent = -1;
	private int currentPercent = -1;
	private int targetPercent = -1;
	private long startTime = -1;
	
	public SplashProgressThread() {
		super();
	}
	
	public void setProgress(int in_startPercent, int in_targetPercent) {		
		startTime = System.currentTimeMillis();
		startPercent = in_startPercent;
		currentPercent = startPercent;
		targetPercent = in_targetPercent;
	}

	private void drawBar(Graphics2D g2d, int percent) {
		g2d.setColor(trackColor);
		g2d.fillRect(10, 95, 340, 6);
		g2d.setColor(fillColor);
		// The fill width scales the 340-pixel track by the percentage; for example, 50 gives 170
		// pixels.
		g2d.fillRect(10, 95, (340 * percent) / 100, 6);
	}
	
	public void run() {
		// The loop ends only when setProgress is given a start of 100 or more, or through one of
		// the returns below.
		while (startPercent < 100) {
			long now = System.currentTimeMillis();
			
			if (now - startTime < durationMs) {
				// The value moves in a straight line from start to target. From 20 toward 60,
				// after 500 ms it is 20 + 500*40/2000 = 30.
				currentPercent = startPercent + (int)(((now - startTime) * (targetPercent - startPercent) / durationMs));
			}
			else {
				currentPercent = targetPercent;
			}

			SplashScreen splash = SplashScreen.getSplashScreen();
			
			if (splash == null) {
				return;
			}
			
			Graphics2D g = splash.createGraphics();
			
			if (g == null) {
				System.out.println("Graphics is null");				
				return;
			}

			drawBar(g, currentPercent);
			splash.update();
			
			try { 
				Thread.sleep(200); 
			} catch (InterruptedException e) { 
				// ignore 
			} 
		}
	}
}
