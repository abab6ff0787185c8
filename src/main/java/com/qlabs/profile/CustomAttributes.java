/*
 * Holds a profile's custom attributes as string key-value pairs, kept by default in insertion
 * order.
 */
package com.qlabs.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom attributes as the profile store keeps them.
 */
public class CustomAttributes {

    private Map<String, String> attributes = new LinkedHashMap<String, String>();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show here.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
