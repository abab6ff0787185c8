package com.dorrizo.usercontext.internal.interests.privateapi;

import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;

/**
 * The interests connector's calls: the profile, and the custom attributes kept on the device.
 */
public interface InternalInterestsConnector {

    void requestProfile(Callback<Profile> callback);

    void setCustomAttributes(CustomAttributes attributes);

    CustomAttributes getCustomAttributes();
}
