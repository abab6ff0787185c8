package com.dorrizo.usercontext.protocol.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values an application keeps about its user, beside the interests the server computes.
 */
public class CustomAttributes {

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public String get(String name) {
        return attributes.get(name);
    }

    public void put(String name, String value) {
        attributes.put(name, value);
    }

    public Map<String, String> getAll() {
        return new LinkedHashMap<String, String>(attributes);
    }
}
