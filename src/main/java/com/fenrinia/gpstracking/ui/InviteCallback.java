/*
 * Declares a callback with a primary and a secondary action.
 */
package com.fenrinia.gpstracking.ui;

public interface InviteCallback
{
	void onPrimaryAction();

	void onSecondaryAction();
}
