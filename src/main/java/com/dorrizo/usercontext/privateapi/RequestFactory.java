/*
 * Builds the request objects the connectors run, each holding only the processors it uses, and
 * funnels all of them through one helper that turns the work's outcome into a callback answer. A
 * non-null result answers success, a null result answers NOT_FOUND, and any exception answers
 * SERVER_UNAVAILABLE. After a successful create, update or delete of a private place, and after
 * fetching organization places, the geofence processor is told the places changed. The profile
 * request fills the fetched profile's custom attributes from the profile store.
 */
package com.dorrizo.usercontext.privateapi;

import android.os.Handler;
import android.os.Looper;

import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.OrganizationPlaceMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.protocol.Place;
import com.dorrizo.usercontext.protocol.PlaceEvent;
import com.dorrizo.usercontext.protocol.PrivatePointOfInterest;
import com.dorrizo.usercontext.protocol.profile.Profile;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.PrivatePlace;
import com.zalsavo.faar.service.location.LocationProcessor;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.place.PlaceEventProcessor;
import com.zalsavo.faar.service.place.PlaceProcessor;
import com.zalsavo.faar.service.place.PrivatePlaceProcessor;
import com.zalsavo.faar.service.place.ServerPlaceProcessor;
import com.zalsavo.faar.service.profile.ProfileProcessor;
import com.zalsavo.faar.service.profile.ProfileStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the connectors' requests over the processors they are given. Each request works off the
 * main thread and answers its callback on the main thread.
 */
public class RequestFactory {

    private static final Logger log = LoggerFactory.getLogger(RequestFactory.class);

    /**
     * HTTP-style failure codes: 404 whenever the work returns null, and 503 for any exception, not
     * only IOException.
     */
    public static final int NOT_FOUND = 404;
    public static final int SERVER_UNAVAILABLE = 503;

    /**
     * Static, so every RequestFactory shares one pool; a cached pool starts threads as needed and
     * reuses idle ones, so concurrent requests run side by side rather than queueing.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One mapper per factory, reached by the inner PrivatePlaceRequest through its enclosing
     * factory instance.
     */
    private final PrivatePlaceMapper privatePlaceMapper = new PrivatePlaceMapper();

    public LatestPlaceEventRequest getLatestPlaceEventRequest(
            PlaceEventProcessor placeEventProcessor, LocationProcessor locationProcessor,
            PlaceProcessor placeProcessor, ServerPlaceProcessor organizationPlaceProcessor,
            PrivatePlaceProcessor privatePlaceProcessor, GeofenceProcessor geofenceProcessor) {
        return new LatestPlaceEventRequest(placeEventProcessor);
    }

    public PrivatePlaceRequest getPrivatePlaceRequest(PlaceProcessor placeProcessor,
            PrivatePlaceProcessor privatePlaceProcessor, GeofenceProcessor geofenceProcessor) {
        return new PrivatePlaceRequest(privatePlaceProcessor, geofenceProcessor);
    }

    public OrganizationPlaceRequest getOrganizationPlaceRequest(PlaceProcessor placeProcessor,
            ServerPlaceProcessor organizationPlaceProcessor, GeofenceProcessor geofenceProcessor) {
        return new OrganizationPlaceRequest(organizationPlaceProcessor, geofenceProcessor);
    }

    public PointOfInterestRequest getPrivatePointOfInterestRequest(
            ServerPlaceProcessor pointOfInterestProcessor, GeofenceProcessor geofenceProcessor) {
        return new PointOfInterestRequest(pointOfInterestProcessor);
    }

    public ProfileRequest getProfileRequest(ProfileProcessor profileProcessor,
                                            ProfileStore profileStore) {
        return new ProfileRequest(profileProcessor, profileStore);
    }

    /**
     * Runs the work off the main thread and answers on it; a missing item answers NOT_FOUND, a
     * server that can't be reached SERVER_UNAVAILABLE.
     */
    private <T> void answer(final Callback<T> callback, final Callable<T> work) {
        // Work runs on a pool thread and the outcome is then posted to the main looper, so the
        // callback never runs on the pool thread and never before execute has returned.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                // An errorCode of 0 marks success, so 0 must never be used as a failure code.
                int errorCode = 0;
                String message = null;
                try {
                    result = work.call();
                    // Null is read as not found, so no request here can answer success with a null
                    // value; delete therefore returns Boolean.TRUE and converts to Void
                    // afterwards.
                    if (result == null) {
                        errorCode = NOT_FOUND;
                        message = "Not found";
                    }
                } catch (IOException e) {
                    log.warn("Request failed", e);
                    errorCode = SERVER_UNAVAILABLE;
                    message = e.getMessage();
                } catch (Exception e) {
                    log.error("Request failed", e);
                    errorCode = SERVER_UNAVAILABLE;
                    message = String.valueOf(e);
                }
                // Copied into finals so the main-thread task can capture them.
                final T answer = result;
                final int code = errorCode;
                final String text = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: work returns an empty list, so the answer is success with that
                        // empty list; work returns null, so the answer is failure(404, "Not
                        // found").
                        if (code == 0) {
                            callback.success(answer);
                        } else {
                            callback.failure(code, text);
                        }
                    }
                });
            }
        });
    }

    public class LatestPlaceEventRequest {
        private final PlaceEventProcessor placeEventProcessor;

        LatestPlaceEventRequest(PlaceEventProcessor placeEventProcessor) {
            this.placeEventProcessor = placeEventProcessor;
        }

        public void execute(Callback<List<PlaceEvent>> callback) {
            answer(callback, new Callable<List<PlaceEvent>>() {
                @Override
                public List<PlaceEvent> call() {
                    // The processor's list is passed through unmapped; a null list answers
                    // NOT_FOUND.
                    return placeEventProcessor.getLatest();
                }
            });
        }
    }

    /**
     * Private place changes are checked against the last fix at once.
     */
    public class PrivatePlaceRequest {
        private final PrivatePlaceProcessor privatePlaceProcessor;
        private final GeofenceProcessor geofenceProcessor;

        PrivatePlaceRequest(PrivatePlaceProcessor privatePlaceProcessor,
                            GeofenceProcessor geofenceProcessor) {
            this.privatePlaceProcessor = privatePlaceProcessor;
            this.geofenceProcessor = geofenceProcessor;
        }

        public void create(final Place place, Callback<Place> callback) {
            answer(callback, new Callable<Place>() {
                @Override
                public Place call() {
                    // The place is mapped to the stored form, created, then the geofence processor
                    // is told, and the stored result is mapped back, so the caller receives what
                    // the processor returned, not its own input.
                    PrivatePlace created = privatePlaceProcessor.create(privatePlaceMapper.map(place));
                    geofenceProcessor.placesChanged();
                    return privatePlaceMapper.map(created);
                }
            });
        }

        public void update(final Place place, Callback<Place> callback) {
            answer(callback, new Callable<Place>() {
                @Override
                public Place call() {
                    PrivatePlace updated = privatePlaceProcessor.update(privatePlaceMapper.map(place));
                    // Nothing updated: the geofence refresh is skipped and null answers NOT_FOUND.
                    if (updated == null) {
                        return null;
                    }
                    geofenceProcessor.placesChanged();
                    return privatePlaceMapper.map(updated);
                }
            });
        }

        public void delete(final Long placeId, final Callback<Void> callback) {
            // Adapts the Boolean answer to the caller's Void callback: success passes null and
            // failures pass their code and message unchanged.
            answer(new Callback<Boolean>() {
                @Override
                public void success(Boolean result) {
                    callback.success(null);
                }

                @Override
                public void failure(int errorCode, String message) {
                    callback.failure(errorCode, message);
                }
            }, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A false delete returns null, which gives NOT_FOUND and skips the geofence
                    // refresh.
                    if (!privatePlaceProcessor.delete(placeId)) {
                        return null;
                    }
                    geofenceProcessor.placesChanged();
                    return Boolean.TRUE;
                }
            });
        }

        public void getAll(Callback<List<Place>> callback) {
            answer(callback, new Callable<List<Place>>() {
                @Override
                public List<Place> call() {
                    // Each stored place is mapped into a new list; an empty store gives an empty
                    // list, which answers success, not NOT_FOUND.
                    List<Place> places = new ArrayList<Place>();
                    for (PrivatePlace place : privatePlaceProcessor.getAll()) {
                        places.add(privatePlaceMapper.map(place));
                    }
                    return places;
                }
            });
        }
    }

    /**
     * Fetching the organization places also renews those that are monitored.
     */
    public class OrganizationPlaceRequest {
        private final ServerPlaceProcessor organizationPlaceProcessor;
        private final GeofenceProcessor geofenceProcessor;

        OrganizationPlaceRequest(ServerPlaceProcessor organizationPlaceProcessor,
                                 GeofenceProcessor geofenceProcessor) {
            this.organizationPlaceProcessor = organizationPlaceProcessor;
            this.geofenceProcessor = geofenceProcessor;
        }

        public void getAll(Callback<List<Place>> callback) {
            answer(callback, new Callable<List<Place>>() {
                @Override
                public List<Place> call() throws IOException {
                    List<Place> places = new ArrayList<Place>();
                    // If the fetch throws an IOException, placesChanged is never reached and the
                    // caller gets SERVER_UNAVAILABLE, so geofences are only refreshed after a
                    // successful fetch.
                    for (OrganizationPlace place : organizationPlaceProcessor.fetchOrganizationPlaces()) {
                        places.add(OrganizationPlaceMapper.map(place));
                    }
                    geofenceProcessor.placesChanged();
                    return places;
                }
            });
        }
    }

    public class PointOfInterestRequest {
        private final ServerPlaceProcessor pointOfInterestProcessor;

        PointOfInterestRequest(ServerPlaceProcessor pointOfInterestProcessor) {
            this.pointOfInterestProcessor = pointOfInterestProcessor;
        }

        public void getAll(Callback<List<PrivatePointOfInterest>> callback) {
            answer(callback, new Callable<List<PrivatePointOfInterest>>() {
                @Override
                public List<PrivatePointOfInterest> call() throws IOException {
                    // Returned as fetched, with no geofence refresh; a null list answers
                    // NOT_FOUND.
                    return pointOfInterestProcessor.fetchPointsOfInterest();
                }
            });
        }
    }

    /**
     * The server's profile, with the custom attributes kept on the device.
     */
    public class ProfileRequest {
        private final ProfileProcessor profileProcessor;
        private final ProfileStore profileStore;

        ProfileRequest(ProfileProcessor profileProcessor, ProfileStore profileStore) {
            this.profileProcessor = profileProcessor;
            this.profileStore = profileStore;
        }

        public void execute(Callback<Profile> callback) {
            answer(callback, new Callable<Profile>() {
                @Override
                public Profile call() throws IOException {
                    // The server profile is fetched first, so an IOException here answers
                    // SERVER_UNAVAILABLE before the store is read.
                    Profile profile = profileProcessor.fetch();
                    // Whatever custom attributes the profile held are replaced by those from the
                    // profile store, converted with a new RemoteProfileMapper on each call.
                    profile.setCustomAttributes(
                            new RemoteProfileMapper().map(profileStore.getCustomAttributes()));
                    return profile;
                }
            });
        }
    }
}
