package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

import com.solnorel.ui.UiColors;

/**
 * <p>Title: MessagePanel</p>
 * <p>Description: Displays a content area with an optional header banner and a button bar below it.</p>
 */

public class MessagePanel extends JPanel {

	BorderLayout layout = new BorderLayout();
	JPanel contentPanel = new JPanel();
	JPanel southPanel = new JPanel();
	ImagePanel header = new ImagePanel();
	BorderLayout headerLayout = new BorderLayout();
	JPanel eastPanel = new JPanel();
	JPanel buttonRow = new JPanel();
	FlowLayout buttonFlow = new FlowLayout();
	BorderLayout eastLayout = new BorderLayout();
	JPanel buttonBar = new JPanel();
	GridLayout buttonGrid = new GridLayout();
	BorderLayout contentLayout = new BorderLayout();
	JPanel detailsPanel = new JPanel();
	BorderLayout detailsLayout = new BorderLayout();
	Border plainBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	Border noBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
	/**
	 * When collapsed, 12 pixels of bottom space stand in for the hidden button bar.
	 */
	Border collapsedBorder = BorderFactory.createEmptyBorder(0,0,12,0);
	/**
	 * A 1-pixel top line plus 12 pixels of padding around the button bar.
	 */
	Border paddedBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.panelBorderColor),
			BorderFactory.createEmptyBorder(12, 12, 12, 12));
	JPanel westPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout();

	public MessagePanel() {
		try {
			buildLayout();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Build the Ui for the panel.
	 * @throws Exception
	 */

	private void buildLayout() throws Exception {

		// Build the overall panel first

		this.setLayout(layout);
		this.setBorder(plainBorder);
		this.setOpaque(false);

		// Build the content panel

		contentPanel.setOpaque(false);
		contentPanel.setLayout(contentLayout);
		contentPanel.setBorder(noBorder);

		// Build the lower panel

		southPanel.setOpaque(true);
		// The bar is opaque with a fixed grey, while the other panels here are transparent.
		southPanel.setBackground(new Color(241,241,241));
		southPanel.setLayout(headerLayout);
		southPanel.setBorder(paddedBorder);
		buttonRow.setLayout(buttonFlow);
		eastPanel.setLayout(eastLayout);
		buttonFlow.setAlignment(FlowLayout.RIGHT);
		buttonFlow.setHgap(0);
		buttonFlow.setVgap(0);
		buttonRow.setOpaque(false);
		eastPanel.setOpaque(false);
		buttonBar.setOpaque(false);
		buttonBar.setLayout(buttonGrid);
		headerLayout.setHgap(10);
		headerLayout.setVgap(10);
		buttonGrid.setHgap(5);
		buttonGrid.setVgap(5);

		// Build the details panel

		detailsPanel.setLayout(detailsLayout);
		detailsPanel.setOpaque(false);
		header.setPreferredSize(new Dimension(200,38));

		// Assemble the panel

		layout.setHgap(0);
		layout.setVgap(0);
		westPanel.setLayout(westLayout);
		westPanel.setOpaque(false);
		this.add(contentPanel, BorderLayout.CENTER);
		this.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(buttonRow, BorderLayout.CENTER);
		buttonRow.add(buttonBar);
		this.add(detailsPanel, BorderLayout.NORTH);
		detailsPanel.add(header, BorderLayout.CENTER);
		// The header area stays hidden until setMessage or setHeaderPanel is called.
		detailsPanel.setVisible(false);
		southPanel.add(eastPanel, BorderLayout.EAST);
		southPanel.add(westPanel, BorderLayout.WEST);
	}

	/**
	 * In the content area add the provided panel.
	 * @param panel JPanel
	 */

	public void addContent(JPanel panel) {
		// The content goes into CENTER. A later call puts its panel in CENTER too, and only the
		// latest one is laid out.
		contentPanel.add(panel, BorderLayout.CENTER);
	}

	/**
	 * Show the specified message in the header.
	 * @param message String
	 */

	public void setMessage(String message) {
		header.showText(message);
		detailsPanel.setVisible(true);
	}

	/**
	 * Show the specified icon rather than text in the header.
	 * @param icon Icon
	 */

	public void setMessage(Icon icon) {
		header.showIcon(icon);
		detailsPanel.setVisible(true);
	}

	/**
	 * Set a custom panel in the header area.
	 * @param window JPanel
	 */

	public void setHeaderPanel(JPanel window) {
		header.setCenterPanel(window);
		detailsPanel.setVisible(true);
	}

	/**
	 * Add the specified button to the button bar at the bottom of the panel.
	 * @param button JButton
	 */

	public void addButton(JButton button) {
		// GridLayout with default rows puts all buttons in one row at equal widths.
		buttonBar.add(button);
	}

	/**
	 * Add a panel to the west of the buttons in the bottom panel.
	 * @param newPanel JPanel
	 */

	public void addWestPanel(JPanel newPanel) {
		westPanel.add(newPanel, BorderLayout.CENTER);
	}

	/**
	 * Collapse the message panel by hiding the bottom button bar.
	 */

	public void collapse() {
		southPanel.setVisible(false);
		contentPanel.setBorder(collapsedBorder);
	}

	/**
	 * Expand the message panel so that the bottom button bar is showing again.
	 */

	public void expand() {
		southPanel.setVisible(true);
		contentPanel.setBorder(noBorder);
	}
}
