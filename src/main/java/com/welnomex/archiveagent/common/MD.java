/*
 * Wraps a digest byte array so it can act as a hash table key. hashCode is the String hash of the
 * array's hex text, cached after the first call; equals compares bytes.
 */
package com.welnomex.archiveagent.common;

/**
 * Utility class
 */

class MD {
	byte[] _md = null;

	/**
	 * -1 marks "not computed"; a hex string whose hash is itself -1 gets recomputed on each call.
	 */
	int _hashcode = -1;

	public MD(byte[] md) {
		_md = md;
	}

	protected byte[] getMessageDigestArray() {
		return _md;
	}

	public int hashCode() {
		if (_hashcode == -1) {
			StringBuffer sb = new StringBuffer();
			printByteArray(sb);
			String mdstr = sb.toString();
			_hashcode = mdstr.hashCode();
		}
		return _hashcode;
	}

	public boolean equals(Object obj) {
		boolean result = true;
		try {
			byte[] md1 = ((MD) obj).getMessageDigestArray();
			for (int i = 0; i < _md.length; i++) {
				if (_md[i] != md1[i]) {
					result = false;
					break;
				}
			}
		} catch (Exception e) {
			result = false;
			if (obj != null) {
				System.err.println(obj.getClass().getName());
			}
			e.printStackTrace();
		}

		return result;
	}

	protected void printByteArray(StringBuffer sb) {
		if (sb == null || _md == null)
			return;
		for (int i = 0; i < _md.length; i++) {
			// Splits each byte into its high and low nibble: byte 0xA5 (-91) shifts to -6, then
			// +16 gives 10 ("a"); the low nibble is 5.
			int bh = _md[i] >> 4;
			int bl = _md[i] & 0x0F;

			// the shifted value is negative for negative bytes,
			// so bring it up by 16
			if (bh < 0)
				bh += 16;
			sb.append(Integer.toHexString(bh));
			sb.append(Integer.toHexString(bl));
		}
	}
}
