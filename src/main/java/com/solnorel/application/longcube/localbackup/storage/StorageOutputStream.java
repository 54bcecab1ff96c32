package com.solnorel.application.longcube.localbackup.storage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class StorageOutputStream is an output stream into backup storage.
 */
public abstract class StorageOutputStream extends OutputStream{

	/** The closed. */
	protected boolean closed = false;
	
	/**
	 * Subclasses supply the single-byte write. OutputStream's array writes call it once per byte
	 * unless they are overridden.
	 */
	@Override
	public abstract void write(int i) throws IOException;
}
