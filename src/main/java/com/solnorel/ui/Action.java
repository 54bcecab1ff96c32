/*
 * Callback that a LinkLabel runs on the Swing event thread after a click.
 */
package com.solnorel.ui;

public interface Action {

   void actionPerformed();

}
