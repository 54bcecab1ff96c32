/*
 * Paints a light grey header band with an optional stretched background image, optional left and
 * right edge images, and a rule along the bottom. A bold caption area on the west stays hidden
 * until showText or showIcon is called. setCenterPanel places the caller's content in the middle.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import com.solnorel.application.longcube.Messages;
import com.solnorel.ui.UiColors;

public class ImagePanel extends JPanel {

	Image leftImage = null;
	Image backgroundImage = null;
	Image rightImage = null;

	BorderLayout layout = new BorderLayout();
	JLabel label = new JLabel();
	Border border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UiColors.borderColor), 
			BorderFactory.createEmptyBorder(3, 8, 3, 8));
	JPanel westPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout();
	
	public ImagePanel() {
		this(null, null, null);
	}

	public ImagePanel(Image leftImage, Image backgroundImage, Image rightImage) {
		this.leftImage = leftImage;
		this.backgroundImage = backgroundImage;
		this.rightImage = rightImage;

		try {
			initUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The image setters only store the reference; the change appears at the next repaint.
	 */
	public void setLeftImage(Image leftImage) {
		this.leftImage = leftImage;
	}

	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public void setRightImage(Image rightImage) {
		this.rightImage = rightImage;
	}
	
	private void initUi() throws Exception {
		setLayout(layout);
		// The font family comes from the localized messages, so each language can use its own
		// typeface.
		label.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD, 18));
		label.setForeground(new Color(26, 26, 26));
		label.setVerticalAlignment(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.CENTER);
		label.setText("");
		setBorder(border);
		setOpaque(true);
		setBackground(new Color(241, 241, 241));
		layout.setHgap(20);
		layout.setVgap(20);
		westPanel.setOpaque(false);
		westPanel.setLayout(westLayout);
		add(westPanel, BorderLayout.WEST);
		westPanel.setVisible(false);
		westPanel.add(label, BorderLayout.CENTER);
	}
	
	public void showText(String text) {
		label.setText(text);
		westPanel.setVisible(true);
	}
	
	public void showIcon(Icon icon) {
		label.setIcon(icon);
		westPanel.setVisible(true);
	}

	/**
	 * super.paintComponent fills the grey background first because the panel is opaque. The images
	 * are then drawn on top in order: background, left, right.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		if (backgroundImage != null) {
			// Stretched to the whole panel, ignoring the image's own aspect ratio.
			g2.drawImage(backgroundImage, 0, 0, getSize().width, getSize().height, this);
		}
		
		if (leftImage != null) {
			// Edge images keep their natural width but are stretched to the panel's height. The
			// right image starts its own width in from the right edge.
			g2.drawImage(leftImage, 0, 0,  leftImage.getWidth(this), getSize().height, this);
		}
		
		if (rightImage != null) {
			g2.drawImage(rightImage, getSize().width - rightImage.getWidth(this), 0,  rightImage.getWidth(this), getSize().height, this);
		}
	}

	public void setCenterPanel(JPanel panel) {
		add(panel, BorderLayout.CENTER);
	}
}
