package com.solnorel.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * The "Wait" cursor class shows the glass pane of the specified
 * owner component and ignores all mouse and keyboard events. The cursor changes
 * to a 'wait' hourglass icon.
 * 
 */

public class WaitCursor implements Runnable {
	
	/**
	 * Used by the static helpers; while it is null they do nothing and report false.
	 */
	static WaitCursor instance = null;
	
	// the app component that owns the glass pane
	private Component owner = null;
	// the glass pane
	private Component glassPane = null;
	// the key dispatcher
	private WaitKeyDispatcher keyDispatcher = null;
	// if the cursor is visible
	private boolean active = false;
	// the time delay in milliseconds before the cursor is shown
	private long delay = 300;
	// show wait counter
	private int depth = 0;
	
	/**
	 * Creates a WaitCursor instance.
	 * @param owner the application container <code>Component</code>.
	 */
	public WaitCursor(Component owner) {
		this.owner = owner;
		// Only a RootPaneContainer owner gets a glass pane. For any other owner, show and hide
		// only change the counter.
		if(this.owner != null && this.owner instanceof RootPaneContainer) {
			glassPane = ((RootPaneContainer)this.owner).getGlassPane();
			//add dummy mouse and key listeners to capture mouse and key events. 
			glassPane.addMouseListener(new MouseAdapter(){});
			glassPane.addKeyListener(new KeyAdapter(){});
			keyDispatcher = new WaitKeyDispatcher();
		}
	}
	
	//-----------------------------------------------------------------------------
	/**
	 * Shows the wait cursor
	 */
	public synchronized void show() {
		// Nested calls are counted: only the first show activates, and each show needs a matching
		// hide.
		if(depth == 0 && active == false && glassPane != null){
			active = true;
			glassPane.setVisible(true);
			// setup cursor delay
			new CursorDelayThread().start();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		}
		depth++;
	}
	
	//-----------------------------------------------------------------------------
	/**
	 * Removes the wait cursor.
	 */
	public synchronized void hide() {
		// The last hide posts run() to the event thread. run() checks depth again, so a show
		// arriving in between keeps the pane up.
		if(depth == 1) 
			  SwingUtilities.invokeLater(this);
		depth--;
		// Extra hide calls stop at 0.
		if(depth < 0) { 
			depth = 0; 
		}
	}
	
	//-----------------------------------------------------------------------------
	// called on the event thread when hide() releases the last request
	public synchronized void run() {
		  if(glassPane != null && depth == 0){ 
			  glassPane.setVisible(false);
			  glassPane.setCursor(Cursor.getDefaultCursor());
			  KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
			  active = false;
		  }
	}
	
	//-----------------------------------------------------------------------------
	public boolean isActive() {
		return active;
	}
	
	//-----------------------------------------------------------------------------
	public static void setInstance(WaitCursor newInstance) {
		instance = newInstance;
	}
	
	//-----------------------------------------------------------------------------
	public static WaitCursor getInstance() {
		return instance;
	}
	
	//-----------------------------------------------------------------------------
	public static void showWaitCursor() {
		if(instance != null) {
			instance.show();
		}
	}
	
	//-----------------------------------------------------------------------------
	public static void hideWaitCursor() {
		if(instance != null) {
			instance.hide();
		}
	}
	
	//-----------------------------------------------------------------------------
	public static boolean isWaitCursorShowing() {
		if(instance != null) {
			return instance.isActive();
		}
		return false;
	}
	
	
	//*************************************************************************
	class CursorDelayThread extends Thread {
		public CursorDelayThread() {
			this.setName("ShowWaitCursorThread");
		}
		
		public void run(){
			try{Thread.sleep(delay);} catch(InterruptedException ie){/* do nothing */}
		    if(glassPane != null && glassPane.isVisible() && active) {
		      Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		      glassPane.setCursor(cursor);
		    } 
		}
	}
	
	
	//*************************************************************************
	class WaitKeyDispatcher implements KeyEventDispatcher {
		
		public boolean dispatchKeyEvent(KeyEvent event) {
			Window w = SwingUtilities.getWindowAncestor((Component)event.getSource());
			// Returning true consumes key events for the owner window while waiting; events for
			// other windows pass through.
			if (w == owner)
				return true;
			return false;
		}
	}
	
}
