/*
 * Supplies the private key string that the IssacWebServer constructors store.
 */
package com.lormerex.issacweb;

public interface IssacWebServerPriKey {
	String issacweb_get_prikey();
}
