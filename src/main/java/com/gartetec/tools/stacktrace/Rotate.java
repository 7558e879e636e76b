package com.gartetec.tools.stacktrace;

/**
 * Rotates the 8 bits of a byte; the count is taken modulo 8.
 */
public class Rotate {
	public static byte rotl(byte value, int count) {
		int v = value & 0xFF;
		int n = count & 7;
		return (byte) ((v << n) | (v >>> (8 - n)));
	}

	public static byte rotr(byte value, int count) {
		return rotl(value, 8 - (count & 7));
	}
}
