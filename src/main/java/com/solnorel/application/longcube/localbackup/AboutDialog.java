package com.solnorel.application.longcube.localbackup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import com.solnorel.ui.HtmlPanel;
import com.solnorel.ui.UiColors;

public class AboutDialog extends JDialog {

	JPanel contentPanel = new JPanel();
	BorderLayout rootLayout = new BorderLayout();
	String title = LocalizedStrings.localize("longcube_backup");
	String versionText = LocalizedStrings.localize("version") + " " + "3.0.0";
	String copyrightText = LocalizedStrings.localize("copyright_creative_fountain_pte_ltd_all_rights_reserved"); 

	JPanel centerPanel = new JPanel();
	JPanel southPanel = new JPanel();
	BorderLayout southLayout = new BorderLayout();
	BorderLayout centerLayout = new BorderLayout();
	JPanel buttonPanel = new JPanel();
	Border buttonBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	JButton okButton = new JButton();
	Border centerBorder = BorderFactory.createEmptyBorder(10, 0, 10, 10);
	JPanel textPanel = new JPanel();
	GridLayout textLayout = new GridLayout();
	JLabel titleLabel = new JLabel();
	HtmlPanel copyrightLabel = new HtmlPanel();
	JLabel versionLabel = new JLabel();
	GridLayout buttonLayout = new GridLayout();
	JPanel westPanel = new JPanel();
	BorderLayout westLayout = new BorderLayout();
	JLabel logoLabel = new JLabel();
	Border westBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	
	public AboutDialog(Frame frame) {
		super(frame);
		try {
			// The close box does nothing by itself; the listener below sends it through close(),
			// so every way out of the dialog ends in the same dispose call.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
			initUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public AboutDialog() {
		this(null);
	}
	
	private void initUi() throws Exception {
		// Because the dialog is modal, making it visible blocks the calling code until it is
		// disposed.
		this.setModal(true);
		this.setTitle(LocalizedStrings.localize("about_longcube_backup"));
		contentPanel.setLayout(rootLayout);
		southPanel.setLayout(southLayout);
		centerPanel.setLayout(centerLayout);
		buttonPanel.setBorder(buttonBorder);
		buttonPanel.setLayout(buttonLayout);
		okButton.setText(LocalizedStrings.localize("ok"));
		okButton.addActionListener(new ActionForwarder(this));
		centerPanel.setBackground(Color.white);
		centerPanel.setBorder(centerBorder);
		centerLayout.setHgap(10);
		centerLayout.setVgap(10);
		textPanel.setLayout(textLayout);
		textLayout.setColumns(1);
		textLayout.setHgap(3);
		textLayout.setRows(0);
		textLayout.setVgap(3);
		fillTexts();
		westPanel.setLayout(westLayout);
		// The logo is looked up relative to this class's package. If it is missing, getResource
		// yields null, ImageIcon throws, and the constructor's catch leaves the rest of the dialog
		// unbuilt.
		logoLabel.setIcon(new ImageIcon(AboutDialog.class.getResource("img/backup_logo32.png")));
		westPanel.setBorder(westBorder);
		westPanel.setBackground(Color.white);
		// Made transparent so the white centre background shows behind the labels.
		textPanel.setOpaque(false);
		getContentPane().add(contentPanel, null);
		contentPanel.add(southPanel, BorderLayout.SOUTH);
		contentPanel.add(centerPanel, BorderLayout.CENTER);
		southPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiColors.borderColor));
		buttonPanel.add(okButton);
		centerPanel.add(textPanel, BorderLayout.CENTER);
		textPanel.add(titleLabel);
		textPanel.add(versionLabel);
		textPanel.add(copyrightLabel);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		contentPanel.add(westPanel, BorderLayout.WEST);
		westPanel.add(logoLabel, BorderLayout.NORTH);
		setResizable(false);
	}

	private void fillTexts() {
		titleLabel.setText(title);
		versionLabel.setText(versionText);
		copyrightLabel.setHtml(copyrightText);
	}

	private void close() {
		this.dispose();
	}
	
	public void onOkClicked(ActionEvent evt) {
		close();
	}
}
