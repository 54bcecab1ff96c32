package com.solnorel.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class FadeImagePanel extends JPanel implements ActionListener {
	int verticalAlign = ALIGN_TOP;
	int horizontalAlign = ALIGN_LEFT;
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_LEFT = 3;
	public static final int ALIGN_RIGHT = 4;

	Image image = null;

	int displayMode = FIT_END;
	public static final int FIT_NONE = 0;
	public static final int FIT_CENTER = 1;
	public static final int FIT_END = 2;
	public static final int FIT_STRETCH = 3;
	public static final int FIT_FILL = 4;

	private static int STATE_IDLE = 0;
	private static int STATE_FADING_IN = 1;
	private static int STATE_FADING_OUT = 2;

	private Timer fadeTimer = new Timer(50, this);
	private int alpha = 255;
	private int state = STATE_IDLE;
	private long lastActivity = 0;
	private long idleTimeout = 1000;
	private boolean hovered = false;

	protected JLabel label = null;

	public FadeImagePanel() {
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FadeImagePanel(Image i) {
		image = i;
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FadeImagePanel(Image i, int dm) {
		image = i;
		displayMode = dm;

		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FadeImagePanel(Image i, int v_align, int h_align) {
		image = i;
		verticalAlign = v_align;
		horizontalAlign = h_align;

		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setLabel(JLabel label) {
		this.label = label;
	}

	private void init() throws Exception {
		setOpaque(false);
		addMouseListener(new FadeImagePanelMouseListener(this));
		addMouseMotionListener(new FadeImagePanelMouseMotionListener(this));
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			Graphics2D g2 = (Graphics2D) g;

			if (displayMode == FIT_CENTER) {
				Rectangle r = new Rectangle(0, 0, (int) getSize().width,
						(int) getSize().height);
				BufferedImage i2 = new BufferedImage(image.getWidth(this),
						image.getHeight(this), BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D i2g = i2.createGraphics();
				i2g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha / 255.0f));
				i2g.drawImage(image, 0, 0, this);
				TexturePaint tp = new TexturePaint(i2, new Rectangle(0, 0,
						image.getWidth(this), image.getHeight(this)));
				g2.setPaint(tp);
				g2.fill(r);
			} else if (displayMode == FIT_STRETCH) {
				int x = 0;
				int y = 0;
				switch (verticalAlign) {
				case ALIGN_TOP:
					y = 0;
					break;
				case ALIGN_CENTER:
					y = ((int) getSize().height - image.getHeight(this)) / 2;
					break;
				case ALIGN_BOTTOM:
					y = ((int) getSize().height - image.getHeight(this));
					break;
				default:
					y = 0;
					break;
				}
				BufferedImage i2 = new BufferedImage(image.getWidth(this),
						image.getHeight(this), BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D i2g = i2.createGraphics();
				i2g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha / 255.0f));
				i2g.drawImage(image, 0, 0, this);
				TexturePaint tp = new TexturePaint(i2, new Rectangle(0, 0,
						image.getWidth(this), image.getHeight(this)));
				g2.setPaint(tp);
				g2.fill(new Rectangle(x, y, (int) getSize().width, image
						.getHeight(this)));
			} else if (displayMode == FIT_FILL) {
				int x = 0;
				int y = 0;
				switch (horizontalAlign) {
				case ALIGN_LEFT:
					x = 0;
					break;
				case ALIGN_CENTER:
					x = ((int) getSize().width - image.getWidth(this)) / 2;
					break;
				case ALIGN_RIGHT:
					x = ((int) getSize().width - image.getWidth(this));
					break;
				default:
					x = 0;
					break;
				}
				BufferedImage i2 = new BufferedImage(image.getWidth(this),
						image.getHeight(this), BufferedImage.TYPE_INT_ARGB_PRE);
				Graphics2D i2g = i2.createGraphics();
				i2g.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha / 255.0f));
				i2g.drawImage(image, 0, 0, this);
				TexturePaint tp = new TexturePaint(i2, new Rectangle(0, 0,
						image.getWidth(this), image.getHeight(this)));
				g2.setPaint(tp);
				g2.fill(new Rectangle(x, y, image.getWidth(this),
						(int) getSize().height));
			} else if (displayMode == FIT_END) {
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha / 255.0f));
				g2.drawImage(image, 0, 0, (int) getSize().width,
						(int) getSize().height, this);
			} else {
				int x = 0;
				int y = 0;
				switch (horizontalAlign) {
				case ALIGN_LEFT:
					x = 0;
					break;
				case ALIGN_CENTER:
					x = ((int) getSize().width - image.getWidth(this)) / 2;
					break;
				case ALIGN_RIGHT:
					x = ((int) getSize().width - image.getWidth(this));
					break;
				default:
					x = 0;
					break;
				}
				switch (verticalAlign) {
				case ALIGN_TOP:
					y = 0;
					break;
				case ALIGN_CENTER:
					y = ((int) getSize().height - image.getHeight(this)) / 2;
					break;
				case ALIGN_BOTTOM:
					y = ((int) getSize().height - image.getHeight(this));
					break;
				default:
					y = 0;
					break;
				}
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, alpha / 255.0f));
				g2.drawImage(image, x, y, this);
			}
		}
	}

	public void setImage(Image i) {
		image = i;
	}

	public void setVerticalAlign(int align) {
		verticalAlign = align;
	}

	public void setHorizontalAlign(int align) {
		horizontalAlign = align;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	protected void onShow() {
	}

	protected void onHide() {
	}

	public synchronized void fadeIn() {
		if (alpha == 255) {
			return;
		}
		state = STATE_FADING_IN;
		if (!fadeTimer.isRunning()) {
			onShow();
			fadeTimer.restart();
		}
	}

	public synchronized void fadeOut() {
		// cannot fade out while the mouse is hovered
		if (hovered) {
			return;
		}

		if (alpha == 0) {
			return;
		}

		state = STATE_FADING_OUT;
		if (!fadeTimer.isRunning()) {
			fadeTimer.restart();
		}
	}

	public synchronized void setHovered(boolean hover) {
		hovered = hover;
		if (hover) {
			fadeIn();
		} else {
			fadeOut();
		}
	}

	public synchronized void setShown(boolean shown) {
		fadeTimer.stop();
		state = STATE_IDLE;
		if (shown) {
			alpha = 255;
			setVisible(true);
		} else {
			alpha = 0;
			setVisible(false);
			onHide();
		}
	}

	// shows the panel as the mouse entering it does, e.g. when over its button
	public void highlight() {
		onMouseEnter(null);
	}

	public void setDecorated(boolean shown) {
		setShown(shown);
	}

	public void setHighlightEnabled(boolean shown) {
		setShown(shown);
	}

	public void actionPerformed(ActionEvent e) {
		if (state == STATE_FADING_IN) {
			setVisible(true);
			alpha += 32;
			if (alpha >= 255) {
				alpha = 255;
				state = STATE_IDLE;
			}
			repaint();
		} else if (state == STATE_FADING_OUT) {
			alpha -= 16;
			if (alpha <= 0) {
				alpha = 0;
				fadeTimer.stop();
				setVisible(false);
				onHide();
				state = STATE_IDLE;
			}
			repaint();
		} else {
			if (System.currentTimeMillis() - lastActivity > idleTimeout) {
				Point pt = MouseInfo.getPointerInfo().getLocation();
				SwingUtilities.convertPointFromScreen(pt, this);
				Rectangle r = getVisibleRect();
				if (!r.contains(pt)) {
					fadeOut();
				}
			}
		}
	}

	public void onMouseEnter(MouseEvent e) {
		fadeIn();
		lastActivity = System.currentTimeMillis();
	}

	public void onMouseExit(MouseEvent e) {
		Point pt = e.getPoint();
		Rectangle r = getVisibleRect();
		if (!r.contains(pt)) {
			fadeOut();
		}
	}

	public void onMouseMove(MouseEvent e) {
		lastActivity = System.currentTimeMillis();
	}
}
