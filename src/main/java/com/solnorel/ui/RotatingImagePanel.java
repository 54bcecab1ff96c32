package com.solnorel.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Timer;

public class RotatingImagePanel extends JPanel implements ActionListener, Runnable
{
	ImageIcon icon = null;
	ImageIcon staticIcon = null;
    BufferedImage[] frames = null;
    int frameCount = 36;
    int frameIndex = 0;
    int delay = 30;
    Timer timer = null;
    Thread thread = null;

    boolean stopped = true;
    boolean paused = false;
    boolean animated = true; // use timer

	public RotatingImagePanel() {
		setOpaque(false);
	}

	public RotatingImagePanel(ImageIcon icon) {
		this.icon = icon;
		setOpaque(false);
		if (icon != null) {
			buildFrames(icon.getImage());
			repaint();
			setPreferredSize(new Dimension(icon.getImage().getWidth(this),
					icon.getImage().getHeight(this)));
			timer = new Timer(delay, this);
		}
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
		if (icon != null) {
			setPreferredSize(new Dimension(icon.getImage().getWidth(this),
					icon.getImage().getHeight(this)));
			buildFrames(icon.getImage());
			if (isShowing()) {
				repaint();
			}
			if (timer == null) {
				timer = new Timer(delay, this);
			}
		}
	}

	public void setStaticIcon(ImageIcon icon) {
		staticIcon = icon;
	}

	public void start() {
		stopped = false;
		paused = false;
		if (animated) {
			if (timer != null && !timer.isRunning()) {
				timer.restart();
			}
		} else {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}
	}

	public void pause() {
		stopped = false;
		paused = true;
		if (animated && timer != null) {
			timer.stop();
		}
		repaint();
	}

	public void stop() {
		stopped = true;
		paused = false;
		frameIndex = 0;
		if (timer != null) {
			timer.stop();
		}
		repaint();
	}

	public boolean isStopped() {
		return stopped;
	}

	public boolean isPaused() {
		return paused;
	}

	public void run() {
		while (isVisible() && !stopped && !paused) {
			advanceFrame(true); // move frame
			try {
				Thread.sleep(delay);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		thread = null;
	}

	public void actionPerformed(ActionEvent e) {
		tick();
	}

	public void tick() {
		advanceFrame(false);
	}

	public void advanceFrame(boolean immediate) {
		if (isShowing()) {
			frameIndex++;
			if (frameIndex >= frameCount) {
				frameIndex = 0;
			}
			if (immediate) {
				try {
					paintImmediately(0, 0, getWidth(), getHeight());
				} catch (Exception ex) {
				}
			} else {
				repaint();
			}
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (stopped) {
			if (staticIcon != null) {
				g.drawImage(staticIcon.getImage(), 0, 0, this);
			}
		} else {
			if (frames != null) {
				g.drawImage(frames[frameIndex], 0, 0, this);
			}
		}
	}

	private void buildFrames(Image src) {
		AffineTransform at = new AffineTransform();
		double angle = 0.0;
		double angleInc = Math.PI * 2 / frameCount;
		frames = new BufferedImage[frameCount];
		if (src != null) {
			// build the first frame from source...
			int w = src.getWidth(this), h = src.getHeight(this);
			frames[0] = new BufferedImage(w, h,
					BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D gc = frames[0].createGraphics();
			gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			gc.drawImage(src, 0, 0, null, null);
			gc.dispose();

			// ...build the rest of the frames
			for (int i = 1; i < frameCount; i++) {
				angle += angleInc;
				at.setToTranslation(0, 0);
				at.rotate(angle, w / 2.0d, h / 2.0d);
				frames[i] = new BufferedImage(w, h,
						BufferedImage.TYPE_4BYTE_ABGR);
				gc = frames[i].createGraphics();
				gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				gc.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				gc.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				gc.setRenderingHint(RenderingHints.KEY_DITHERING,
						RenderingHints.VALUE_DITHER_ENABLE);
				gc.drawImage(src, at, this);
				gc.dispose();
			}
		}
	}
}
