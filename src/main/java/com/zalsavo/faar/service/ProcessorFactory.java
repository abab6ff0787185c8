/*
 * Builds the SDK's processors once per application context and wires them to each other, mostly
 * through constructor arguments plus a few setters that close cycles. get() hands out one cached
 * instance and rebuilds it when called with a different application context. The constructor's
 * order matters: shared notifiers, the filter set and the URL config exist before the processors
 * that take them. The location chain is built last because it needs the geofence processor and is
 * then handed back to it. Construction also has side effects: it registers an airplane-mode
 * receiver and may enable monitoring.
 */
package com.zalsavo.faar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrizo.usercontext.connector.mapper.OrganizationPlaceMapper;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.internal.place.PlaceMonitorFilterSet;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceEventNotifierImpl;
import com.dorrizo.usercontext.internal.place.privateapi.UserContextPlaceNotifierImpl;
import com.ralrelix.android.scheduling.AlarmScheduler;
import com.ralrelix.android.scheduling.TaskScheduler;
import com.zalsavo.faar.protocol.UserPushDetail;
import com.zalsavo.faar.service.activity.ActivityTracker;
import com.zalsavo.faar.service.gcm.GcmClient;
import com.zalsavo.faar.service.gcm.PushRegistrar;
import com.zalsavo.faar.service.gcm.PushUploader;
import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.LocationProcessor;
import com.zalsavo.faar.service.location.LocationService;
import com.zalsavo.faar.service.location.LocationSource;
import com.zalsavo.faar.service.location.policy.IntervalPolicy;
import com.zalsavo.faar.service.location.privateapi.GeofenceProcessor;
import com.zalsavo.faar.service.location.sensors.SensorRegistry;
import com.zalsavo.faar.service.place.PlaceEventProcessor;
import com.zalsavo.faar.service.place.PlaceProcessor;
import com.zalsavo.faar.service.place.PrivatePlaceProcessor;
import com.zalsavo.faar.service.place.ServerPlaceProcessor;
import com.zalsavo.faar.service.profile.ProfileProcessor;
import com.zalsavo.faar.service.profile.ProfileStore;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;
import com.zalsavo.faar.service.util.ListenerSet;

/**
 * The SDK's processors, one set per process (per application context), joined together. Location
 * monitoring starts here when the user enabled it in an earlier start.
 */
public class ProcessorFactory {

    /**
     * Guarded by the class lock that get() takes; replaced, not reset, when another application
     * context arrives.
     */
    private static ProcessorFactory instance;

    /**
     * Application context; get() compares it by identity to decide whether this instance can be
     * reused.
     */
    private final Context context;
    private final GeofencePermissionProcessor geofencePermissionProcessor;
    /**
     * These field initializers run before the constructor body, so the constructor can pass the
     * objects on to the processors it builds.
     */
    private final IntervalPolicy intervalPolicy = new IntervalPolicy();
    private final UserContextPlaceNotifierImpl placeNotifier = new UserContextPlaceNotifierImpl();
    private final UserContextPlaceEventNotifierImpl placeEventNotifier =
            new UserContextPlaceEventNotifierImpl();
    private final PlaceMonitorFilterSet placeMonitorFilterSet =
            new PlaceMonitorFilterSet(new OrganizationPlaceMapper());
    private final PlaceEventProcessor placeEventProcessor = new PlaceEventProcessor();
    private final LocationProcessor locationProcessor = new LocationProcessor();
    private final UrlConfig urlConfig;
    private final PrivatePlaceProcessor privatePlaceProcessor;
    private final ServerPlaceProcessor serverPlaceProcessor;
    private final PlaceProcessor placeProcessor;
    private final GeofenceProcessor geofenceProcessor;
    private final ActivityTracker activityTracker;
    private final ProfileStore profileStore;
    private final ProfileProcessor profileProcessor;
    private final ListenerSet<UserContextInterestChangeListener> interestChangeNotifier =
            new ListenerSet<UserContextInterestChangeListener>();
    private final PushRegistrar pushRegistrar;
    private final LocationService locationService;

    /**
     * Private, so get() is the only way to build an instance.
     */
    private ProcessorFactory(Context context) {
        this.context = context;
        this.geofencePermissionProcessor = new GeofencePermissionProcessor(context);
        this.urlConfig = new UrlConfig(context);
        this.privatePlaceProcessor = new PrivatePlaceProcessor(context, this.placeNotifier);
        this.serverPlaceProcessor = new ServerPlaceProcessor(this.urlConfig);
        this.placeProcessor = new PlaceProcessor(this.privatePlaceProcessor,
                this.serverPlaceProcessor, this.placeMonitorFilterSet);
        this.geofenceProcessor = new GeofenceProcessor(context, this.placeProcessor,
                this.placeEventProcessor, this.placeEventNotifier);
        // The geofence processor takes the place event notifier, and the notifier needs the
        // processor back, so it is set after both exist.
        this.placeEventNotifier.setGeofenceProcessor(this.geofenceProcessor);
        this.profileStore = new ProfileStore(context);
        this.profileProcessor = new ProfileProcessor(this.urlConfig, this.profileStore,
                this.interestChangeNotifier);
        // Push uploads use the same URL config as the place and profile processors.
        this.pushRegistrar = new PushRegistrar(new GcmClient(context),
                new PushUploader(new RestPostWorker<UserPushDetail>(), this.urlConfig));

        // The source starts without a controller; setController below supplies the location
        // service, which cannot exist before a monitor built from this source.
        LocationSource locationSource =
                new LocationSource(context, this.locationProcessor, this.geofenceProcessor);
        SensorRegistry sensorRegistry = new SensorRegistry(context, locationSource);
        this.activityTracker = new ActivityTracker(sensorRegistry);
        // One alarm scheduler backs both the fail-safe wake-up and the monitor's task scheduler.
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);
        LocationRequest locationRequest = new LocationRequest(alarmScheduler);
        LocationMonitor locationMonitor = new LocationMonitor(locationSource, sensorRegistry,
                this.activityTracker, context, locationRequest, new TaskScheduler(alarmScheduler),
                this.intervalPolicy);
        // The wake-up request and the monitor refer to each other, so the monitor is attached only
        // now; an alarm before this would do nothing, because onAlarm checks for a listener.
        locationRequest.setListener(locationMonitor);
        // Hands the monitor back to the geofence processor, closing the loop from geofence events
        // to monitoring.
        this.geofenceProcessor.setLocationMonitor(locationMonitor, this.activityTracker);
        this.locationService = new LocationService(context, locationMonitor, sensorRegistry);
        locationSource.setController(this.locationService);

        // Registered on the application context, so every airplane-mode toggle reaches the
        // location service.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the enclosing instance's field, which is assigned above, so the receiver
                // never sees it null.
                locationService.onAirplaneModeChanged();
            }
        }, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Runs after every setter, so monitoring starts with the whole chain wired.
        if (this.geofencePermissionProcessor.isEnabled()) {
            this.locationService.enableMonitoring();
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance; an activity
     * context and a service context of the same application both resolve to one application
     * context and share it.
     */
    public static synchronized ProcessorFactory get(Context context) {
        Context application = context.getApplicationContext();
        // Identity comparison: any other application context replaces the cached instance, and
        // every processor is built anew.
        if (instance == null || instance.context != application) {
            instance = new ProcessorFactory(application);
        }
        return instance;
    }

    public GeofencePermissionProcessor getGeofencePermissionProcessor() {
        return this.geofencePermissionProcessor;
    }

    public IntervalPolicy getIntervalPolicy() {
        return this.intervalPolicy;
    }

    public GeofenceProcessor getGeofenceProcessor() {
        return this.geofenceProcessor;
    }

    public PlaceMonitorFilterSet getPlaceMonitorFilterSet() {
        return this.placeMonitorFilterSet;
    }

    public UserContextPlaceNotifierImpl getPlaceNotifier() {
        return this.placeNotifier;
    }

    public UserContextPlaceEventNotifierImpl getPlaceEventNotifier() {
        return this.placeEventNotifier;
    }

    public PlaceEventProcessor getPlaceEventProcessor() {
        return this.placeEventProcessor;
    }

    public LocationProcessor getLocationProcessor() {
        return this.locationProcessor;
    }

    public PlaceProcessor getPlaceProcessor() {
        return this.placeProcessor;
    }

    public PrivatePlaceProcessor getPrivatePlaceProcessor() {
        return this.privatePlaceProcessor;
    }

    public ServerPlaceProcessor getOrganizationPlaceProcessor() {
        return this.serverPlaceProcessor;
    }

    /**
     * Returns the same object as getOrganizationPlaceProcessor(), so organization places and
     * points of interest share one processor and its state.
     */
    public ServerPlaceProcessor getPointOfInterestProcessor() {
        return this.serverPlaceProcessor;
    }

    public ActivityTracker getActivityTracker() {
        return this.activityTracker;
    }

    public LocationService getLocationService() {
        return this.locationService;
    }

    public ProfileStore getProfileStore() {
        return this.profileStore;
    }

    public ProfileProcessor getProfileProcessor() {
        return this.profileProcessor;
    }

    public ListenerSet<UserContextInterestChangeListener> getInterestChangeNotifier() {
        return this.interestChangeNotifier;
    }

    public UrlConfig getUrlConfig() {
        return this.urlConfig;
    }

    public PushRegistrar getPushRegistrar() {
        return this.pushRegistrar;
    }
}
