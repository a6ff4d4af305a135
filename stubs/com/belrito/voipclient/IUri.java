/*
 * Stand-in for the SIP/media framework (see VoIPFactory): a party's address.
 */
package com.belrito.voipclient;

public interface IUri {
    String getDisplayName();

    String getAddress();
}
