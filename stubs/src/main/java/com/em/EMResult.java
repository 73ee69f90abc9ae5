/*
 * Stand-in for the EM security-module client's result (the device is not to be had).
 */
package com.em;

public class EMResult {
	int recode, len;
	byte[] data, mac, lmkKek, kek, lmkWk, kekWk;

	public int getRecode() {
		return recode;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getMac() {
		return mac;
	}

	public int getLen() {
		return len;
	}

	public byte[] getLmkKek() {
		return lmkKek;
	}

	public byte[] getKEK() {
		return kek;
	}

	public byte[] getLmkWk() {
		return lmkWk;
	}

	public byte[] getKekWk() {
		return kekWk;
	}
}
