package com.dorrizo.usercontext.protocol.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's interests as the SDK's server computes them, and the custom attributes.
 */
public class Profile {

    private List<String> interests = new ArrayList<String>();
    private transient CustomAttributes customAttributes;

    public List<String> getInterests() {
        return interests;
    }

    public CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributes customAttributes) {
        this.customAttributes = customAttributes;
    }
}
