/*
 * Stand-in for the Facebook SDK's HttpMethod: the method of a GraphRequest. The app only reads.
 */
package com.facebook;

public enum HttpMethod {
	GET
}
