package com.brarinix.fenrinia.api.agenda;

import java.io.Serializable;

/**
 * Base of the stored records.
 */
public class RecordBase implements Serializable {
	private static final long serialVersionUID = 1L;
}
