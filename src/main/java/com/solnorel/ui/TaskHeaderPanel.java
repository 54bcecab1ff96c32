package com.solnorel.ui;

import com.solnorel.application.longcube.Messages;
import com.solnorel.application.longcube.localbackup.LocalizedStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class TaskHeaderPanel extends JPanel {
	BorderLayout mainLayout = new BorderLayout();
	JPanel contentPanel = new JPanel();
	BorderLayout contentLayout = new BorderLayout();
	JPanel headerPanel = new JPanel();
	BorderLayout headerLayout = new BorderLayout();
	LinkGroup titleRow = new LinkGroup();
	LinkButton titleLabel = new LinkButton();
	LinkButton iconLabel = new LinkButton();
	Border padding = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	JPanel titleWrapper = new JPanel();
	FlowLayout flowLayout = new FlowLayout();
	JPanel iconWrapper = new JPanel();
	Border iconBorder = BorderFactory.createEmptyBorder(3, 0, 0, 0);
	BorderLayout iconLayout = new BorderLayout();
	DescriptionLabel descriptionLabel = new DescriptionLabel();

	public TaskHeaderPanel() {
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void init() throws Exception {
		setLayout(mainLayout);
		setBorder(padding);
		setOpaque(false);
		contentPanel.setOpaque(false);
		contentPanel.setLayout(contentLayout);
		headerPanel.setOpaque(false);
		headerLayout.setHgap(3);
		headerLayout.setVgap(3);
		headerPanel.setLayout(headerLayout);
		titleLabel.setFont(new Font(Messages.getMessage("default_font_name"), Font.BOLD,
				16));
		titleLabel.setForeground(new Color(39, 140, 222));
		titleLabel.setText(LocalizedStrings.localize("Task_Name"));
		iconLabel.setIcon(null);
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		titleRow.addLink(iconLabel);
		titleRow.addLink(titleLabel);
		mainLayout.setHgap(3);
		mainLayout.setVgap(3);
		titleWrapper.setLayout(flowLayout);
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setHgap(0);
		flowLayout.setVgap(0);
		titleWrapper.setOpaque(false);
		iconWrapper.setBorder(iconBorder);
		iconWrapper.setLayout(iconLayout);
		iconWrapper.setOpaque(false);
		contentPanel.add(headerPanel, BorderLayout.NORTH);
		titleWrapper.add(titleLabel);
		add(iconWrapper, BorderLayout.WEST);
		iconWrapper.add(iconLabel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		descriptionLabel.setForeground(Color.GRAY);
		headerPanel.add(descriptionLabel, BorderLayout.CENTER);
		headerPanel.add(titleWrapper, BorderLayout.NORTH);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public void setIcon(Icon icon) {
		iconLabel.setIcon(icon);
	}

	public void setDescription(String text) {
		descriptionLabel.setText(text);
	}

	public void applyTheme(Action action) {
		titleLabel.setHandler(action);
		iconLabel.setHandler(action);
	}

	public void setEnabled(boolean en) {
		titleLabel.setEnabled(en);
		descriptionLabel.setEnabled(en);
		iconLabel.setEnabled(en);
	}
}
