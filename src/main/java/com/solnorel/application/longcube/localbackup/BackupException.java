/*
 * Checked exception for backup failures, with the four usual constructors covering every
 * combination of message and cause.
 */
package com.solnorel.application.longcube.localbackup;

public class BackupException extends Exception
{
	public BackupException()
	{
		
	}
	public BackupException(String message)
	{
		super(message);
	}
	public BackupException(String message, Throwable cause)
	{
		super(message, cause);
	}
	public BackupException(Throwable cause)
	{
		super(cause);
	}
}
