package com.welnomex.archiveagent.common;

/**
 * Interface of a ref table
 */

public interface RefTable {
	/**
	 * Returns an integer ID of a reference table
	 */
	int getId(String name);
}
