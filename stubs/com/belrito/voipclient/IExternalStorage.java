/*
 * Stand-in for the SIP/media framework (see VoIPFactory): the client's persistent key-value store.
 */
package com.belrito.voipclient;

public interface IExternalStorage {
    String get(String key);

    void put(String key, String value);
}
