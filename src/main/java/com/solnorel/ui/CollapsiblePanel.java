/*
 * Builds a panel whose north area is a gradient header holding a title link and an arrow icon, and
 * whose centre is a bordered, tinted content area filled through addContent. Clicking either
 * header label runs one shared action. That action flips the content area's visibility, swaps the
 * arrow between the up and down images and revalidates the panel so its height follows. The nested
 * HeaderLabel recolours its HTML link text by enabled, hover and pressed state.
 */
package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel with a clickable header that collapses and expands
 * its content area.
 */



public class CollapsiblePanel extends JPanel {

	// the ui components
	BorderLayout layout = new BorderLayout();
	// the content panel
	JPanel contentPanel = new JPanel();
	Border labelBorder = BorderFactory.createEmptyBorder(1, 10, 2, 10);
	Border panelBorder = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(new Color(216, 228, 255), 1),
			BorderFactory.createEmptyBorder(10, 10, 10, 10));
	SpacedLayout contentLayout = new SpacedLayout(5);
	// the panel header
	ImagePanel headerPanel = new ImagePanel();
	BorderLayout headerLayout = new BorderLayout();
	LinkGroup toggleGroup = new LinkGroup();
	HeaderLabel titleLabel = new HeaderLabel();
	HeaderLabel arrowButton = new HeaderLabel();
	Border arrowBorder = BorderFactory.createEmptyBorder(0, 0, 0, 3);

	/**
	 * The icons are loaded from images beside this class on the classpath while the fields
	 * initialise, before the constructor body runs.
	 */
	ImageIcon expandedIcon = new ImageIcon(CollapsiblePanel.class.getResource("img/circle_up.png"));
	ImageIcon collapsedIcon = new ImageIcon(CollapsiblePanel.class.getResource("img/circle_down.png"));
	ImageIcon gradientIcon = new ImageIcon(CollapsiblePanel.class.getResource("img/gradient_bg_v.png"));
	
	
	/**
	 * Any exception while building the components is printed and swallowed, so the panel is still
	 * created with whatever parts were set up.
	 */
	public CollapsiblePanel() {
		
		try {
			initComponents();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	//-------------------------------------------------------------------------
	private void initComponents() throws Exception {
		
		this.setLayout(layout);
		// Fixes the header at 22 pixels high and at least 180 wide.
		headerPanel.setMinimumSize(new Dimension(180,22));
		headerPanel.setPreferredSize(new Dimension(180,22));
		contentPanel.setBackground(new Color(240, 243, 255));
		contentPanel.setBorder(panelBorder);
		contentPanel.setLayout(contentLayout);
		headerPanel.setOpaque(false);
		headerPanel.setImage(gradientIcon.getImage());
		headerPanel.setLayout(headerLayout);
		
		titleLabel.setFont(new Font(Messages.getString("default_font_name"), Font.BOLD, 11));
		titleLabel.setText(Messages.getString("Header"));
		
		// One action object serves both header labels, so clicking the title or the arrow toggles
		// in the same way.
		Action toggleAction = new Action(){
			public void actionPerformed() {
				if(contentPanel.isVisible()){
					contentPanel.setVisible(false);
					arrowButton.setIcon(collapsedIcon);
				}
				else{
					contentPanel.setVisible(true);
					arrowButton.setIcon(expandedIcon);
				}
				// Without revalidate, the layout would keep the hidden content's space until some
				// other change forced a new layout.
				CollapsiblePanel.this.revalidate();
			}
		};
		
		titleLabel.setHandler(toggleAction);
		arrowButton.setHandler(toggleAction);
		
		titleLabel.setBorder(labelBorder);
		headerPanel.setBackground(new Color(212, 223, 250));
		
		arrowButton.setBorder(arrowBorder);
		// Starts expanded, matching the content panel being visible by default; the empty text on
		// the next line leaves only the icon.
		arrowButton.setIcon(expandedIcon);
		arrowButton.setText("");

		toggleGroup.addLink(titleLabel);
		toggleGroup.addLink(arrowButton);
		
		this.add(contentPanel, BorderLayout.CENTER);
		// The header sits on top and the content fills the rest, so hiding the content shrinks the
		// panel to the header.
		this.add(headerPanel, BorderLayout.NORTH);
		headerPanel.add(titleLabel, java.awt.BorderLayout.CENTER);
		headerPanel.add(arrowButton, java.awt.BorderLayout.EAST);
	
	}
	
	//-------------------------------------------------------------------------
	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	//-------------------------------------------------------------------------
	public void addContent(JLabel label){
		contentPanel.add(label);
	}
	
	//-------------------------------------------------------------------------
	//*************************************************************************
	public class HeaderLabel extends LinkButton {
		
		MouseListener mouseListener = null;

		public HeaderLabel() {
		}
		
		public HeaderLabel(Icon icon) {
			super(icon);
		}
		
		@Override
		protected void updateAppearance(){
			// Disabled text is grey, hovered and pressed text is the darkest blue, hovered text
			// alone is the lightest blue, and otherwise it is the standard link blue; hovered,
			// pressed and linkText are inherited from LinkButton.
			if(this.isEnabled()) {
				if (hovered){
					if (pressed)
						super.applyText("<html><font color='#1133BB' face='Dialog'>" + linkText + "</font></html>");
					else
						super.applyText("<html><font color='#3366FF' face='Dialog'>" + linkText + "</font></html>");
				}
				else{
					super.applyText("<html><font color='#215DC6' face='Dialog'>" + linkText + "</font></html>");
				}
			}
			else{
				super.applyText("<html><font color='#888888' face='Dialog'>" + linkText + "</font></html>");
			}
		}
	}
	//-------------------------------------------------------------------------
	
}
