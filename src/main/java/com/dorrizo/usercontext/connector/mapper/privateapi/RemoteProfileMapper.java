/*
 * Converts custom attributes both ways between the application's CustomAttributes and the stored
 * com.qlabs.profile form. Going out, the stored object receives the copy that getAll makes. Coming
 * back, each stored entry is put into a fresh CustomAttributes.
 */
package com.dorrizo.usercontext.connector.mapper.privateapi;

import com.dorrizo.usercontext.protocol.profile.CustomAttributes;

import java.util.Map;

/**
 * Maps custom attributes between their application form and their stored form.
 */
public class RemoteProfileMapper {

    public com.qlabs.profile.CustomAttributes map(CustomAttributes attributes) {
        com.qlabs.profile.CustomAttributes stored = new com.qlabs.profile.CustomAttributes();
        stored.setAttributes(attributes.getAll());
        return stored;
    }

    public CustomAttributes map(com.qlabs.profile.CustomAttributes stored) {
        CustomAttributes attributes = new CustomAttributes();
        // The entries are re-added one by one with put, so the result holds its own map and keeps
        // the order the stored map iterates in.
        for (Map.Entry<String, String> entry : stored.getAttributes().entrySet()) {
            attributes.put(entry.getKey(), entry.getValue());
        }
        return attributes;
    }
}
