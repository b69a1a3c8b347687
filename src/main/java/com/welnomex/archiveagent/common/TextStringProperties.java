package com.welnomex.archiveagent.common;

import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * This class stores strings and their associated hash codes
 */

class TextStringProperties {
	/**
	 * One digest instance is shared, and digest() resets it after each use. Calls must therefore
	 * not overlap.
	 */
	private MessageDigest _md;
	private Hashtable _hashtable;

	public TextStringProperties() throws TextStringException {
		super();
		try {
			_hashtable = new Hashtable();
			_md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new TextStringException(e);
		}
	}
	/**
	 * Compute the MD
	 * Store it in the hashtable
	 * The name has to be unique or the MD has to be unique !!!!
	 * @exception TextStringException if the MD is duplicated
	 */
	public void setProperty(String name, String value) throws TextStringException {
		byte[] digest;
		// getBytes uses the platform default charset, so digests depend on it.
		_md.update(name.getBytes());
		digest = _md.digest();
		// Keys are MD wrappers compared by content. Setting a name that is already present throws
		// and keeps the first value.
		Object obj = _hashtable.get(new MD(digest));
		if (obj != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("Duplicated Message Digest (");
			new MD(digest).printByteArray(sb);
			sb.append(") for Text String ");
			sb.append(name);
			sb.append(" id ");
			sb.append(value);
			throw new TextStringException(sb.toString());
		}
		_hashtable.put(new MD(digest), value);
	}

	public String getProperty(String name) {
		String value;
		_md.update(name.getBytes());
		byte[] digest = _md.digest();
		value = (String) _hashtable.get(new MD(digest));
		return value;
	}

	/**
	 * return all the keys
	 */
	public Object[] getMessageDigest() {
		return _hashtable.keySet().toArray();
	}

	/**
	 * return the text string of a MD
	 */
	public String getProperty(byte[] b) {
		// Lookup by raw digest bytes relies on MD's content-based equals and hashCode.
		return (String) _hashtable.get(new MD(b));
	}

	/**
	 * return the size of the hash table
	 */
	public int size() {
		return _hashtable.size();
	}

}
