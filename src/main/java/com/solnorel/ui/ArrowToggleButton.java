/*
 * Paints a small triangle over a standard toggle button, after the button's own painting, pointing
 * up, down, left or right. While the button is pressed or selected the triangle shifts one pixel
 * right and down, and it uses a system caption color when the button is disabled.
 */
package com.solnorel.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JToggleButton;

/**
 * Draws an arrow indicator on top of a JToggleButton. The arrows can be directional,
 * pointing up, down, left or right.
 */
public class ArrowToggleButton extends JToggleButton {

	/**
	 * Direction codes for the constructors; any value other than up, left or right draws the down
	 * arrow.
	 */
	public static final int ARROW_UP = 0;
	public static final int ARROW_DOWN = 1;
	public static final int ARROW_LEFT = 2;
	public static final int ARROW_RIGHT = 3;

	int direction = ARROW_DOWN;
	int arrowSize = 3;
	Color arrowColor = Color.black;
	
	public ArrowToggleButton(int direction) {
		this.direction = direction;
	}

	public ArrowToggleButton(int direction, int arrowSize) {
		this.direction = direction;
		this.arrowSize = arrowSize;
	}

	public ArrowToggleButton(int direction, int arrowSize, Color arrowColor) {
		this.direction = direction;
		this.arrowSize = arrowSize;
		this.arrowColor = arrowColor;
	}

	public ArrowToggleButton(int direction, Color arrowColor) {
		this.direction = direction;
		this.arrowColor = arrowColor;
	}
	
	
	//-------------------------------------------------------------------------
	public void paint(Graphics g) {

		super.paint(g);

		// Saved so the caller's Graphics color can be restored at the end.
		Color currentColor = g.getColor();
		
		int ptDown = 0;
		if (this.getModel().isPressed() || this.getModel().isSelected())
			ptDown = 1;
		
		Dimension dim = this.getPreferredSize();
		// Centers the 5-pixel arrow in the preferred size, not the current size; a 20x16 preferred
		// size gives x=15/2=7 and y=12/2=6, or 8 and 7 when pressed.
		int x = ((dim.width-5)/2) + ptDown;
		int y = ((dim.height-4)/2) + ptDown;
		
		if(isEnabled()) {
			g.setColor(arrowColor);
		}
		else {
			g.setColor(SystemColor.inactiveCaption);
		}
		
		// draw the arrow
		switch (direction) {
			
			// Rows widen from 1 to 5 pixels going down, so the tip is at the top.
			case ARROW_UP : {
				g.drawLine(x + 2 , y , x + 2, y);
				g.drawLine(x + 1 , y + 1, x + 3, y + 1);
				g.drawLine(x , y + 2, x + 4, y + 2);
				break;
			}
			// Columns narrow from 5 to 1 pixels going right, so the tip is at x+2.
			case ARROW_RIGHT : {
				g.drawLine(x , y , x, y + 4);
				g.drawLine(x + 1 , y + 1, x + 1, y + 3);
				g.drawLine(x + 2 , y + 2, x + 2, y + 2);
				break;
			}
			case ARROW_LEFT : {
				g.drawLine(x , y + 2, x , y + 2);
				g.drawLine(x + 1 , y + 1, x + 1, y + 3);
				g.drawLine(x + 2 , y, x + 2, y + 4);
				break;
			}
			// Covers ARROW_DOWN and any unknown direction; rows narrow from 5 to 1 pixel going
			// down.
			default : {
				g.drawLine(x, y, x + 4, y);
				g.drawLine(x+1, y+1, x + 3, y+1);
				g.drawLine(x+2, y+2, x + 2, y+2);
				break;
			}
		}

		g.setColor(currentColor);
	}

}
