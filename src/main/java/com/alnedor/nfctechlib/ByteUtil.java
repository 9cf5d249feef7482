/*
 * Converts between byte arrays and hex text, with each byte taking exactly two characters in
 * either direction.
 */
package com.alnedor.nfctechlib;

/**
 * Turns hex text into bytes and bytes into upper-case hex text, two characters per byte.
 */
public class ByteUtil {

	public static byte[] changeStringToByte(String s) {
		// A trailing odd character is dropped: "ABC" gives the single byte 0xAB. A non-hex pair
		// makes parseInt throw NumberFormatException.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	public static String changeString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask keeps negative bytes at two digits: (byte) 0xFF prints FF, not FFFFFFFF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
