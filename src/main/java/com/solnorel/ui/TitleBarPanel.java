package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class TitleBarPanel extends ImagePanel {
	BorderLayout layout = new BorderLayout();
	JLabel titleLabel = new JLabel();
	Border labelBorder = BorderFactory.createEmptyBorder(2, 5, 2, 5);
	Border frameBorder = BorderFactory.createLineBorder(
			new Color(212, 223, 250), 1);

	public TitleBarPanel() {
		this(null);
	}

	public TitleBarPanel(Image image) {
		super(image);
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void init() throws Exception {
		setLayout(layout);
		titleLabel.setFont(new Font(Messages.getString("default_font_name"), Font.BOLD, 11));
		titleLabel.setForeground(Color.white);
		titleLabel.setBorder(labelBorder);
		titleLabel.setText(Messages.getString("Title"));
		setBackground(UIManager
				.getColor("InternalFrame.activeTitleGradient"));
		setBorder(frameBorder);
		add(titleLabel, BorderLayout.CENTER);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}
}
