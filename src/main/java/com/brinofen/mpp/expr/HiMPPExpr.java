/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package com.brinofen.mpp.expr;

public class HiMPPExpr {
	public HiMPPExpr() {

	}
}
