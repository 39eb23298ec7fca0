/*
 * Stand-in for the in-app billing helper's IabException: a billing call that failed (here only
 * consume() while the stand-in answers unpaid).
 */
package com.sellaren.billing.helpers;

public class IabException extends Exception {

	private static final long serialVersionUID = 1L;

	IabException(String message) {
		super(message);
	}
}
