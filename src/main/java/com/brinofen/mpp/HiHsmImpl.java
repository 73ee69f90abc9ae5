package com.brinofen.mpp;

/**
 * Security module handle held by the POS and private MAC handlers; they only construct it.
 */
public class HiHsmImpl {
	public HiHsmImpl() {

	}
}
