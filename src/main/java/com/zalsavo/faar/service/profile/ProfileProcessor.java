/*
 * Fetches the profile through ServerPlaceProcessor.get and swaps it into ProfileStore. When no
 * earlier profile was stored, or its interests differ from the new ones by equals, every
 * registered interest change listener is called with the new profile. fetch is synchronized, so
 * two concurrent fetches cannot both compare against the same old profile.
 */
package com.zalsavo.faar.service.profile;

import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.protocol.profile.Profile;
import com.zalsavo.faar.service.UrlConfig;
import com.zalsavo.faar.service.place.ServerPlaceProcessor;
import com.zalsavo.faar.service.util.ListenerSet;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the user's profile from the SDK's server into the store, and tells the interest change
 * listeners when the interests differ from the last profile's.
 */
public class ProfileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ProfileProcessor.class);

    private final UrlConfig urlConfig;
    private final ProfileStore profileStore;
    private final ListenerSet<UserContextInterestChangeListener> interestChangeNotifier;

    public ProfileProcessor(UrlConfig urlConfig, ProfileStore profileStore,
                            ListenerSet<UserContextInterestChangeListener> interestChangeNotifier) {
        this.urlConfig = urlConfig;
        this.profileStore = profileStore;
        this.interestChangeNotifier = interestChangeNotifier;
    }

    public final synchronized Profile fetch() throws IOException {
        Profile profile = ServerPlaceProcessor.get(this.urlConfig, "profile", Profile.class);

        // Read before setProfile, because the comparison needs the previous profile and not the
        // one just stored.
        Profile last = this.profileStore.getProfile();
        this.profileStore.setProfile(profile);
        // Example: interests equal to the stored ones notify nobody, and the very first profile
        // always notifies.
        if (last == null || !last.getInterests().equals(profile.getInterests())) {
            for (UserContextInterestChangeListener listener : this.interestChangeNotifier) {
                try {
                    listener.notifyInterestChange(profile);
                } catch (Exception e) {
                    log.warn("Listener failed", e);
                }
            }
        }
        return profile;
    }
}
