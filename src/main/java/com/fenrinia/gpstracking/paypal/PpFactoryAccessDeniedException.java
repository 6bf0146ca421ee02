/*
 * Checked exception type that adds nothing beyond Exception itself.
 */
package com.fenrinia.gpstracking.paypal;

public class PpFactoryAccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;
	
}
