package com.solnorel.ui;

/**
 * A link label with text and icon that runs its handler when clicked.
 */
public class ActionButton extends LinkLabel
{
}
