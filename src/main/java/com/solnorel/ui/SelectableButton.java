package com.solnorel.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

public class SelectableButton extends LinkButton {
	boolean selected = false;
	Border border = BorderFactory.createEmptyBorder(0, 20, 0, 0);
	Color lightColor = Color.WHITE;
	Color accentColor = new Color(82, 150, 181);
	Color selectedColor = Color.WHITE;
	Color normalColor2 = Color.BLACK;
	Color disabledColor2 = new Color(196, 215, 227);
	ImageIcon selectedIcon2 = null;
	ImageIcon normalIcon = null;

	public SelectableButton() {
		init();
	}

	public SelectableButton(ImageIcon normal, ImageIcon selected) {
		normalIcon = normal;
		selectedIcon2 = selected;
		init();
	}

	public SelectableButton(String text) {
		super(text);
		init();
	}

	public SelectableButton(String text, int align) {
		super(text, align);
		init();
	}

	public SelectableButton(Icon icon) {
		super(icon);
		init();
	}

	public SelectableButton(Icon icon, int align) {
		super(icon, align);
		init();
	}

	public SelectableButton(String text, Icon icon, int align) {
		super(text, icon, align);
		init();
	}

	private void init() {
		setBorder(border);
		applyText(linkText);
		setFont(new Font(Messages.getString("default_font_name"), Font.BOLD, 14));
	}

	protected void updateAppearance() {
		if (selected) {
			if (isEnabled()) {
				setForeground(selectedColor);
			}
		} else {
			if (isEnabled()) {
				setForeground(normalColor2);
			} else {
				setForeground(disabledColor2);
			}
		}
		applyText(linkText);
		updateUI();
	}

	public boolean initListeners() {
		return selected;
	}

	public void setChosen(boolean selected) {
		this.selected = selected;
		updateAppearance();
		repaint();
	}

	public void setEnabled(boolean en) {
		super.setEnabled(en);
		updateAppearance();
		repaint();
	}

	public void paintComponent(Graphics g) {
		if (selected && selectedIcon2 != null) {
			g.drawImage(selectedIcon2.getImage(), 0, 0, this);
		} else if (isEnabled() && armed && normalIcon != null) {
			g.drawImage(normalIcon.getImage(), 0, 0, this);
		}
		super.paintComponent(g);
	}

	protected void onMousePressed(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		if (!selected && e.getButton() == MouseEvent.BUTTON1) {
			if (handler != null) {
				handler.actionPerformed();
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			if (group != null) {
				group.setPressed(false);
			} else {
				setPressed(false);
			}
		}
	}

	protected void setHovered(boolean h) {
		if (!isEnabled()) {
			return;
		}
		if (selected) {
			armed = h;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		super.setHovered(h);
	}
}
