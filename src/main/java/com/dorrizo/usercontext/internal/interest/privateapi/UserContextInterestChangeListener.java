package com.dorrizo.usercontext.internal.interest.privateapi;

import com.dorrizo.usercontext.protocol.profile.Profile;

/**
 * Hears that the server computed other interests for the user.
 */
public interface UserContextInterestChangeListener {

    void notifyInterestChange(Profile profile);
}
