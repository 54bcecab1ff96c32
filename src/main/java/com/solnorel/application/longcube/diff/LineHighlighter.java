/*
 * Highlighter that paints full-width background bands behind chosen lines and marks the lines of
 * the current difference with a narrow blue bar. highlightLines records each line's start offset
 * together with the index of the match it belongs to. On every repaint, paint reads those records,
 * asks the DiffWindow or DiffDialog given to the constructor for the current difference, and then
 * lets the superclass draw its ordinary highlights on top. removeAllHighlights clears both the
 * recorded lines and the superclass highlights.
 */
package com.solnorel.application.longcube.diff;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Lets set highlight color and paint beginnings of modified lines with different color
 */
public class LineHighlighter extends DefaultHighlighter {

    //  Contains only ints (startOffset for each line)
    private ArrayList highlightedOffsets;    
    /**
     * Maps a line's start offset to its match index; a line recorded twice keeps the last match.
     */
    private HashMap lineByOffset;

    /**
     * Root element of the document in place at construction; its children are the lines that
     * highlightLines indexes.
     */
    private Element rootElement;
    private DiffWindow lineSource=null;
    private DiffDialog alternateLineSource=null;
    private JTextComponent textComponent;
    private Color highlightColor;

    public LineHighlighter( DiffWindow lineSource, 
                            JTextComponent textComponent, Color highlightColor) {

        super();

        lineByOffset = new HashMap();
        this.highlightedOffsets = new ArrayList();

        this.lineSource      = lineSource;
        this.highlightColor  = highlightColor;
        this.textComponent   = textComponent;
        rootElement = textComponent.getDocument().getDefaultRootElement();
    }

    public LineHighlighter( DiffDialog alternateLineSource, 
                            JTextComponent textComponent, Color highlightColor ) {

        super();

        lineByOffset = new HashMap();
        this.highlightedOffsets = new ArrayList();

        this.alternateLineSource = alternateLineSource;
        this.highlightColor = highlightColor;
        this.textComponent  = textComponent;
        rootElement = textComponent.getDocument().getDefaultRootElement();
    }

    public void highlightLines( int match, int beginLine, int endLine ) {
        for( int j = beginLine; j <= endLine; j++ ) {
            lineByOffset.put(new Integer(rootElement.getElement(j).getStartOffset()), new Integer(match));
            highlightedOffsets.add(new Integer(rootElement.getElement(j).getStartOffset()));
        }
    }

    public void removeAllHighlights() {
        super.removeAllHighlights();
        highlightedOffsets.clear();
        lineByOffset.clear();
    }

    /**
     * For each recorded offset, modelToView gives the rectangle of the line's first character.
     * Setting x to 0 and the width to the component's width turns it into a band one line high.
     * When neither line source is set, currentDiff stays -1. A BadLocationException skips only
     * that line.
     */
    public void paint(Graphics g) {

        for (int i = 0; i < highlightedOffsets.size(); i++) {

            Object lineOffset = highlightedOffsets.get(i);
            if( lineOffset instanceof Integer ) {

                int offset = ((Integer)lineOffset).intValue();
                Rectangle r  = null;

                try {
                    r = textComponent.modelToView(offset);
                    r.x = 0;
                    r.width = textComponent.getSize().width;
                    Color c = g.getColor();
                    g.setColor(highlightColor);
                    g.fillRect(r.x, r.y, r.width, r.height);

                    if( this.lineByOffset.containsKey( new Integer(offset) ) ) {
                    
                        int currentDiff = -1;
                        if (lineSource!=null) currentDiff = lineSource.getCurrentDiff();
                        else if (alternateLineSource!=null) currentDiff = alternateLineSource.getCurrentDifference();
                        
                        if( ((Integer)this.lineByOffset.get( new Integer(offset) )).intValue() == currentDiff ) {
                            g.setColor(Color.BLUE);
                            g.fillRect(r.x + 3, r.y, 3, r.height);
                        }
                    }
                    g.setColor(c);
                }
                catch ( BadLocationException bl ) {
                }
            }
        }
        super.paint(g);
    }
}
