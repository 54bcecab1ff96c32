/*
 * Paints a vertical overview strip of the diff: the area between the top and bottom margins is
 * filled white, then each block is drawn as a full-width coloured band scaled by its line range.
 */
package com.solnorel.application.longcube.diff;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class DiffMapPanel extends JPanel{
	DiffBlockList data = null;
	int 	topMargin = 40;
	int 	bottomMargin = 35;
	public DiffMapPanel(DiffBlockList data){
		this.data = data;
	}
	public void setTopMargin(int x){
		topMargin = x;
		repaint();
	}
	public void setBottomMargin(int x){
		bottomMargin = x;
		repaint();
	}
	public void paint(Graphics g){
		super.paint(g);
		Color color = g.getColor();
		int width = getWidth();
		int height = getHeight();
		g.setColor(Color.WHITE);
		g.fillRect(0,topMargin, width, height-topMargin-bottomMargin);
		int nB = data.getBlockCount();
		// The list's selected value is the total line count that positions are scaled against.
		int lineCount = data.getSelected();
		for(int i=0;i<nB;i++){
			int first = data.getFirstLine(i);
			int last = data.getLastLine(i);
			int type = data.getType(i);
			Color c = Color.WHITE;
			switch(type){
				case LineDiff.TYPE_ADDED:
					c = Color.GREEN;
					break;
				case LineDiff.TYPE_REMOVED:
					c = Color.RED;
					break;
				case LineDiff.TYPE_CHANGED:
					c = Color.BLUE;
					break;
				default:
					break;
			}
			g.setColor(c);
			int y=(int)Math.floor(topMargin+(double)((height-topMargin-bottomMargin)*first)/lineCount);
			int h=(int)Math.floor((double)((height-topMargin-bottomMargin)*(last-first+1))/lineCount);
			// Keeps a one-line block visible when scaling rounds its height down to 0.
			if(h<=0)h=1;
			g.fillRect(0,y,width,h);
		}
		g.setColor(color);
	}
}
