package com.welnomex.archiveagent.common;

/**
 * Utility class
 */
public class Util {

	/**
	 * Returns the generic id of a probe: its id up to the first '.'.
	 */
	public static String getGenericId(String probeId) {
		int index = probeId.indexOf('.');
		return index == -1 ? probeId : probeId.substring(0, index);
	}
}
