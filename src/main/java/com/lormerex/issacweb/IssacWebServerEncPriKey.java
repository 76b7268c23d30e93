/*
 * Interface that supplies an encrypted private key as a string.
 */
package com.lormerex.issacweb;


public interface IssacWebServerEncPriKey {
    String issacweb_get_encprikey();
}
