/*
 * Stand-in for the TLV library's hex string helpers.
 */
package de.cardcontact.tlv;

import org.bouncycastle.util.encoders.Hex;

public class HexString {

	/**
	 * Decodes a hex string, upper or lower case; white space is ignored. Malformed input throws
	 * an unchecked exception.
	 */
	public static byte[] parseHexString(String hex) {
		return Hex.decode(hex);
	}

	/**
	 * Upper case hex, no separators.
	 */
	public static String hexifyByteArray(byte[] buffer) {
		return Hex.toHexString(buffer).toUpperCase();
	}

	/**
	 * Upper case hex of the first length bytes, each pair separated by delimiter; '\0' means no
	 * delimiter.
	 */
	public static String hexifyByteArray(byte[] buffer, char delimiter, int length) {
		StringBuilder sb = new StringBuilder();
		int n = Math.min(length, buffer.length);
		for (int i = 0; i < n; i++) {
			if (i > 0 && delimiter != '\0') {
				sb.append(delimiter);
			}
			sb.append(hexifyByteArray(new byte[] { buffer[i] }));
		}
		return sb.toString();
	}
}
