/*
 * Paints four horizontal lines along the top and four along the bottom, each in the component's
 * background colour divided by a factor just above 1, and restores the graphics colour afterwards.
 * The insets reserve 5 pixels at the top only.
 */
package com.solnorel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * ShadedBorder provides a border that shades its top and bottom edges.
 * 
 */



public class ShadedBorder extends AbstractBorder {
	
	//--------------------------------------------------------------------------------------
	public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
		
		Color old = g.getColor();
		Color bgColor = component.getBackground();
		
		// shade the top edge...
		double xShadeRates[] = {1.07, 1.05, 1.03, 1.01};
		for (int i = 0; i < xShadeRates.length; i++) {
			int red = (int)(bgColor.getRed() / xShadeRates[i]);
			int green = (int)(bgColor.getGreen() / xShadeRates[i]);
			int blue = (int)(bgColor.getBlue() / xShadeRates[i]);
			g.setColor(new Color(red, green, blue));
			g.drawLine(x, y + i, x + width -1, y + i);
		}
		
		// shade the bottom edge...
		double xShadeRates2[] = {1.04, 1.03, 1.02, 1.01};
		for (int i = 0; i < xShadeRates2.length; i++) {
			int red = (int)(bgColor.getRed() / xShadeRates2[i]);
			int green = (int)(bgColor.getGreen() / xShadeRates2[i]);
			int blue = (int)(bgColor.getBlue() / xShadeRates2[i]);
			g.setColor(new Color(red, green, blue));
			g.drawLine(x, y + height - i, x + width -1, y + height- i);
		}
		
		
		g.setColor(old);
	}
	
	//--------------------------------------------------------------------------------------
	public Insets getBorderInsets(Component component) {
		// Only the top 5 pixels are reserved, covering the four top lines; the bottom lines get no
		// inset.
		return new Insets(5, 0, 0, 0);
	}
	
	//--------------------------------------------------------------------------------------
	public Insets getBorderInsets(Component component, Insets insets) {
		insets.bottom = 0;
		insets.right = 0;
		insets.left = 0;
		insets.top = 5;
		
		return insets;
	}
}
