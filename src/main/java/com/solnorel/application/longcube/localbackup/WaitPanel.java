/*
 * Shows a "loading" text with a 32-pixel spinner image beside it, centered in a transparent panel.
 * The spinner is created with animation off. startSpinner and stopSpinner pass straight through to
 * the RotatingImagePanel, and setLoadingText replaces the localized default text.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.solnorel.application.longcube.Messages;
import com.solnorel.ui.RotatingImagePanel;

/**
 * 等待面板
 */
public class WaitPanel extends JPanel {

	GridBagLayout layout = new GridBagLayout();
	JPanel spinnerHolder = new JPanel();
	BorderLayout holderLayout = new BorderLayout();
	//旋转图像面板
	RotatingImagePanel spinner = new RotatingImagePanel();
	JLabel loadingLabel = new JLabel();

	public WaitPanel() {
		try {
			buildUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void buildUi() throws Exception {
		this.setLayout(layout);
		this.setOpaque(false);
		spinnerHolder.setOpaque(false);
		spinnerHolder.setLayout(holderLayout);
		// Minimum, maximum and preferred sizes are all 32x32, so layouts never stretch or shrink
		// the spinner.
		spinner.setMaximumSize(new Dimension(32, 32));
		spinner.setMinimumSize(new Dimension(32, 32));
		spinner.setPreferredSize(new Dimension(32, 32));
		// getResource resolves these image paths relative to this class's package.
		spinner.setIcon(new ImageIcon(WaitPanel.class.getResource("img/wait_circle_g.png")));
		spinner.setStaticIcon(new ImageIcon(WaitPanel.class.getResource("img/wait_circle_init_g.png")));
		spinner.setAnimated(false);
		loadingLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.PLAIN, 14));
		loadingLabel.setText(LocalizedStrings.localize("loading"));
		holderLayout.setHgap(10);
		holderLayout.setVgap(10);
		// A single grid cell with no fill and zero weights keeps the holder at its preferred size,
		// centered in whatever space the panel is given.
		this.add(spinnerHolder, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spinnerHolder.add(loadingLabel, BorderLayout.CENTER);
		// Putting the spinner in WEST and the label in CENTER places the image to the left of the
		// text, separated by the 10-pixel horizontal gap.
		spinnerHolder.add(spinner, BorderLayout.WEST);
	}

	public void startSpinner() {
		spinner.start();
	}
	
	
	public void setLoadingText(String in_text) {
		loadingLabel.setText(in_text);
	}

	public void stopSpinner() {
		spinner.stop();
	}

}
