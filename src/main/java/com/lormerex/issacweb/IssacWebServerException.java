/*
 * Unchecked error for this package; its message is kept in its own field and shown through
 * toString.
 */
package com.lormerex.issacweb;

public class IssacWebServerException extends RuntimeException {
	String msg;

	public IssacWebServerException() {
		
	}
	
	public IssacWebServerException(String m) {
		msg = m;
	}

	public String toString() {
		return "com.lormerex.issacweb.IssacWebServerException: " + msg;
	}
}
