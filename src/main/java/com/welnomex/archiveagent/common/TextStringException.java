/*
 * Checked exception raised for digest setup failures and duplicate digests in the text string
 * store.
 */
package com.welnomex.archiveagent.common;

/**
 * Text String Exception
 */

class  TextStringException extends Exception {

 	public TextStringException(Throwable e) {
 		super(e);
 	}

 	public TextStringException(String s) {
 		super(s);
 	}
}
