package com.belrito.android.common.core;

import java.util.Map;

/**
 * A call that another app asked for through a link, held until the main screen can place it.
 */
public class UrlSchemeEvent {
    private final String uri;
    private final Map<String, String> parameters;

    public UrlSchemeEvent(String uri, Map<String, String> parameters) {
        this.uri = uri;
        this.parameters = parameters;
    }

    /** The number or address to call. */
    public String getUri() {
        return uri;
    }

    /** The link's query parameters, such as video=true. */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
