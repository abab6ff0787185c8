/*
 * Reads organization places and private points of interest as JSON arrays from server endpoints
 * through the static get, which ProfileProcessor also uses for the profile. Each fetch copies the
 * decoded array into a new ArrayList. fetchOrganizationPlaces also keeps that list in a volatile
 * field, and getOrganizationPlaces returns it from then on without going back to the server. An
 * IOException from a fetch reaches the caller, except in getOrganizationPlaces, which logs it and
 * answers an empty list.
 */
package com.zalsavo.faar.service.place;

import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;
import com.google.gson.Gson;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.UrlConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Organization places and the user's private points of interest, fetched from the SDK's server.
 * The organization places last fetched are kept for monitoring.
 */
public class ServerPlaceProcessor {

    private static final Logger log = LoggerFactory.getLogger(ServerPlaceProcessor.class);

    /**
     * Gson instances keep no per-call state, so this one is shared by every call of get, including
     * calls from other classes.
     */
    private static final Gson GSON = new Gson();

    private final UrlConfig urlConfig;
    /**
     * Null until the first successful fetch; volatile so that a list stored by one thread is seen
     * by readers on other threads.
     */
    private volatile List<OrganizationPlace> organizationPlaces;

    public ServerPlaceProcessor(UrlConfig urlConfig) {
        this.urlConfig = urlConfig;
    }

    public final List<OrganizationPlace> fetchOrganizationPlaces() throws IOException {
        List<OrganizationPlace> places = new ArrayList<OrganizationPlace>(
                Arrays.asList(get(this.urlConfig, "organizationplaces", OrganizationPlace[].class)));
        // Stored only after the request and the decoding both succeed, so a failed fetch leaves
        // the previous list in place.
        this.organizationPlaces = places;
        return places;
    }

    /**
     * The places last fetched; fetched now when there are none yet, and empty while the server
     * can't be reached.
     */
    public final List<OrganizationPlace> getOrganizationPlaces() {
        List<OrganizationPlace> places = this.organizationPlaces;
        if (places == null) {
            try {
                places = fetchOrganizationPlaces();
            } catch (IOException e) {
                log.warn("Organization places not available: {}", e.getMessage());
                // This empty list is not stored, so the next call tries the server again.
                places = new ArrayList<OrganizationPlace>();
            }
        }
        return places;
    }

    public final List<PrivatePointOfInterest> fetchPointsOfInterest() throws IOException {
        return new ArrayList<PrivatePointOfInterest>(
                Arrays.asList(get(this.urlConfig, "pointsofinterest", PrivatePointOfInterest[].class)));
    }

    /** A JSON answer of the SDK's server; an IOException for any status but 200. */
    public static <T> T get(UrlConfig urlConfig, String endpoint, Class<T> type) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(urlConfig.getUrl(endpoint)).openConnection();
        try {
            // Both timeouts must be set before getResponseCode, which sends the request and waits
            // for the status.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + status);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, type);
            }
        } finally {
            // Runs on every path: after a non-200 status, after a parse failure, and after a
            // normal return.
            connection.disconnect();
        }
    }
}
