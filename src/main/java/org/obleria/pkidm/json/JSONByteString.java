/*
 * Carries bytes through JSON as a hex string tagged with clazz, and asByteArray decodes it back.
 */
package org.obleria.pkidm.json;

import org.bouncycastle.util.encoders.Hex;

public class JSONByteString {

	/**
	 * clazz member is needed for bean mapping
	 */
	public String clazz = "ByteString";

	public String value;

	private JSONByteString() {}
	public JSONByteString(byte[] value)
	{
		// Bytes 0x0A 0xFF become "0aff".
		this.value = Hex.toHexString(value);
	}

	public byte[] asByteArray() {
		return Hex.decode(value);
	}
}
