package com.zalsavo.faar.service.profile;

import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.protocol.profile.Profile;
import com.google.gson.Gson;
import com.zalsavo.faar.service.UrlConfig;
import com.zalsavo.faar.service.util.ListenerSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
    private final Gson gson = new Gson();

    public ProfileProcessor(UrlConfig urlConfig, ProfileStore profileStore,
                            ListenerSet<UserContextInterestChangeListener> interestChangeNotifier) {
        this.urlConfig = urlConfig;
        this.profileStore = profileStore;
        this.interestChangeNotifier = interestChangeNotifier;
    }

    public final synchronized Profile fetch() throws IOException {
        Profile profile;
        HttpURLConnection connection =
                (HttpURLConnection) new URL(this.urlConfig.getUrl("profile")).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + status);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                profile = this.gson.fromJson(reader, Profile.class);
            }
        } finally {
            connection.disconnect();
        }

        Profile last = this.profileStore.getProfile();
        this.profileStore.setProfile(profile);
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
