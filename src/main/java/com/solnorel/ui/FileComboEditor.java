/*
 * Supplies a combo box editor whose component is a panel with an icon label beside a borderless
 * text field. setItem shows a File, or any other object read as a path from its trimmed text, with
 * the system icon when it exists or is a drive. The icon is re-evaluated on each key release while
 * the user types. getItem hands back the original item when the text is unchanged, and otherwise a
 * String or a value rebuilt through the item class's valueOf.
 */
package com.solnorel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Provides a File text editor that displays both the file name and
 * the file's icon.
 * This Editor can be used with JComboBox File selection components.
 */
public class FileComboEditor implements FocusListener, KeyListener, ComboBoxEditor {
	
	// the user panel
	protected JPanel panel = new JPanel();
	
	// the icon label and text field
	protected JLabel iconLabel;
	protected JTextField textField;
	
	// the edited item
	private Object item;
	/**
	 * One static chooser is shared by all editors and is used only for system icons, display names
	 * and its file system view.
	 */
	protected static final JFileChooser fileChooser = new JFileChooser();

	//-------------------------------------------------------------------------
	public FileComboEditor() {
		
		panel.setBorder(new EmptyBorder(1,1,1,1));
		panel.setOpaque( false );
		panel.setLayout(new BorderLayout(4,0));
		// FileNameField ignores every setBorder call, including any made while the look and feel
		// installs its defaults, so the field stays borderless; 9 columns sets its preferred
		// width.
		textField = new FileNameField("",9);
		iconLabel = new JLabel();
		// A fixed 16-by-16 slot keeps the text in place whether or not an icon is shown.
		iconLabel.setPreferredSize(new Dimension(16, 16));
		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(textField, BorderLayout.CENTER);
		textField.setBorder(null);
		textField.addKeyListener(this);
		textField.addFocusListener(this);
	}
	
	
	//-------------------------------------------------------------------------
	public void setFont(Font cFont){
		textField.setFont(cFont);
	}
	
	//-------------------------------------------------------------------------
	public Component getEditorComponent() {
		return panel;
	}

	//-------------------------------------------------------------------------
	public void addKeyListener(KeyListener listener) {
		textField.addKeyListener(listener);
	}

	//-------------------------------------------------------------------------
	public void removeKeyListener(KeyListener listener) {
		textField.removeKeyListener(listener);
	}

	//-------------------------------------------------------------------------
	public String getText2() {
		return textField.getText();
	}

	//-------------------------------------------------------------------------
	public void setText2( String s ) {
		
		textField.setText(s);
		// Clearing the selection and moving the caret to 0 keep the start of a long path in view.
		textField.select(0,0);
		textField.setCaretPosition(0);
		
		File f = new File(textField.getText().trim());
	    if (f.exists()){
	      Icon icon = fileChooser.getIcon(f);
	      iconLabel.setIcon( icon );
	    }
	    else
	      iconLabel.setIcon(null);
	}

	//-------------------------------------------------------------------------
	public void setItem(Object anObject) {
		if( anObject != null ) {
			Object obj = null;
			File f;
			// A File is used as given; anything else is read as a path from its trimmed toString.
			if (anObject instanceof File)
				f = (File)anObject;
			else {
				String s = anObject.toString().trim();
				f = new File(s);
			}
			
			// Drives are accepted even when exists is false; for any other missing path, only the
			// icon is cleared and the text is left as it was.
			if( (f.exists() || fileChooser.getFileSystemView().isDrive(f)) ) {
				// This is an identity comparison, so only the very desktop folder object gets the
				// chooser's display name instead of its path.
				if(f == FileBrowserPanel.getDesktopFolder())
					this.setText2(fileChooser.getName(f));
				else
					this.setText2(f.getPath());
					
				textField.setCaretPosition(0);
				Icon icon = fileChooser.getIcon(f);
				iconLabel.setIcon( icon );
			}
			else {
				iconLabel.setIcon(null);
			}
	
			// Kept so that getItem can return the original object while the text is unchanged.
			item = anObject;
		}
		else {
			textField.setText("");
			textField.setCaretPosition(0);
			iconLabel.setIcon(null);
		}
		panel.revalidate();
	}

	//-------------------------------------------------------------------------
	public Object getItem() {
		
		Object newValue = textField.getText();
		
		// With item a File for C:\tmp and unchanged text, the same File comes back. After an edit,
		// valueOf is looked up on File, which has none, so the exception is swallowed and the
		// plain String is returned. A String item, or no item, yields the text.
		if (item != null && !(item instanceof String)) {
			// The editor text is always a String but the item may be another type
			
			if ( newValue.equals(item.toString()) )
				return item;
			else {
				// newValue is different for some reason.
				// try to invoke valueOf from the item's Class with a new value
				Class cls = item.getClass();
				
				try {
					// reflectively invoke valueOf
					Method method = cls.getMethod("valueOf", new Class[] { String.class });
					newValue = method.invoke(item, new Object[] { textField.getText() });
				}
				catch (Exception ex) {
					/* do nothing */
				}
			}
		}
		
		return newValue;
	}

	//-------------------------------------------------------------------------
	public void selectAll() {
		textField.selectAll();
		textField.requestFocus();
	}
	
	
	//-------------------------------------------------------------------------
	public void focusGained(FocusEvent e) {
		// Selecting everything on focus lets typing replace the whole path; focusLost clears the
		// selection again.
		textField.select(0, textField.getText().length());
	}
	
	//-------------------------------------------------------------------------
	public void focusLost(FocusEvent e) {
		textField.select(0,0);
	}
	
	//-------------------------------------------------------------------------
	public void addActionListener(ActionListener l) {
	        textField.addActionListener(l);
	}

	//-------------------------------------------------------------------------
	public void removeActionListener(ActionListener l) {
		textField.removeActionListener(l);
	}
	
	//-------------------------------------------------------------------------
	public void keyTyped(KeyEvent e) {
		// do nothing
	}
	
	//-------------------------------------------------------------------------
	public void keyPressed(KeyEvent e) {
	}
	
	//-------------------------------------------------------------------------
	public void keyReleased(KeyEvent e){
		
		int key = e.getKeyCode();
			// Enter, modifier and arrow keys do not change the path text, so they skip the file
			// lookup.
			if(key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SHIFT || key == KeyEvent.VK_ALT ||
					key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN || key == KeyEvent.VK_LEFT ||
					key == KeyEvent.VK_RIGHT)
				return;
			File f = new File(textField.getText().trim());
			// The icon appears as soon as the typed text names an existing file or a drive, and is
			// cleared otherwise.
			if( (f.exists() || fileChooser.getFileSystemView().isDrive(f)) ) {
				Icon icon = fileChooser.getIcon(f);
				iconLabel.setIcon( icon );
			}
			else{ 
				iconLabel.setIcon(null);
			}
	}

	
	
	//*************************************************************************
	static class FileNameField extends JTextField
    {
        public FileNameField(String value, int columns)
        {
            super(value, columns);
        }

        public void setText(String value)
        {
            // Skipping an equal value avoids replacing the document, which would fire document
            // events and reset the caret.
            if (getText().equals(value))
            {
                return;
            }

            super.setText(value);
        }

        public void setBorder(Border border)
        {
            // Ignores border changes so the field stays borderless.
        }    
    }
	//-------------------------------------------------------------------------
	
}
