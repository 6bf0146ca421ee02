package com.brarinix.fenrinia.api.exceptions;

/**
 * Checked exception, so callers must catch or declare it; the no-arg form carries no message.
 */
public class ZmLocationAcquireIntervalMissingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ZmLocationAcquireIntervalMissingException()
	{
	}
}
