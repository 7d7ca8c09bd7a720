/*
 * Variable-length integer coding with seven value bits per byte, low group first, where a set high
 * bit means another byte follows.
 */
package com.ibm.mqtt.chunk.util;

import java.util.Arrays;

public class LengthEncoder {
	public static void main(String args[]){
		System.out.println(decode(encode(128)));
		System.out.println(decode(encode(123456)));
		System.out.println(decode(encode(127)));
	}

	/**
	 * Shared static scratch buffer that encode fills before copying out only the bytes it used.
	 */
	private static byte[] cache= new byte[1024*1024];
	
	/**
	 * Encodes the value in 7 bits per byte; the high bit marks that more bytes follow.
	 */
	public static byte[] encode(long maxLength){
		int count = 0;
		byte digit;
		do {
			digit = (byte)(maxLength % 128);
			maxLength = maxLength/128;
			if(maxLength > 0) {
				digit = (byte) (digit | 0x80);
			}
			cache[count++] = digit;
		} while(maxLength > 0);
		return Arrays.copyOf(cache, count);
	}
	
	public static long decode(byte[] encodedValue) {
		long multiplier = 1;
		long value = 0;
		byte digit;
		int index = 0;
		do {
			digit = encodedValue[index];
			// For 128, encode gives 0x80 then 0x01, and decoding adds 0 + 1*128 = 128; the loop
			// stops at a byte without the high bit or at the array's end.
			value += (digit & 127) * multiplier;
			multiplier *= 128;
			index++;
		} while((digit & 128) != 0 && index < encodedValue.length);
		return value;
		
	}
}
