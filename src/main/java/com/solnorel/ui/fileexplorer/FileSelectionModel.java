package com.solnorel.ui.fileexplorer;

/**
 * Declares an empty public class, holding no fields, constructors or methods.
 */
public class FileSelectionModel
{
}
