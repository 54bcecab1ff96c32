package com.solnorel.ui;

/**
 * A link label showing only an icon, with its hover and selected icons.
 */
public class IconButton extends LinkLabel
{
}
