/*
 * Caches one connector together with the processor factory it was built on, and rebuilds it when
 * ProcessorFactory.get returns a different instance. get is synchronized, so concurrent first
 * callers share a single build.
 */
package com.dorrizo.usercontext;

import android.content.Context;

import com.dorrizo.usercontext.connector.mapper.privateapi.PrivatePlaceMapper;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.internal.place.PlaceEventNotifier;
import com.dorrizo.usercontext.internal.place.PlaceNotifier;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.zalsavo.faar.service.ProcessorFactory;

/**
 * Builds the process's one place connector over the shared processor factory.
 */
public final class ContextPlaceConnectorFactory {

    private static ContextPlaceConnector connector;
    private static ProcessorFactory builtOn;

    private ContextPlaceConnectorFactory() {
    }

    public static synchronized ContextPlaceConnector get(Context context) {
        ProcessorFactory processorFactory = ProcessorFactory.get(context);
        // The comparison is by identity; a new factory gives a new connector, and listeners added
        // to the old one are not carried over.
        if (connector == null || builtOn != processorFactory) {
            GeofencePermissionProcessor permissionProcessor =
                    processorFactory.getGeofencePermissionProcessor();
            connector = new ContextPlaceConnector(processorFactory,
                    new RequestFactory(),
                    new PlaceNotifier(new PrivatePlaceMapper(), permissionProcessor),
                    new PlaceEventNotifier(permissionProcessor));
            builtOn = processorFactory;
        }
        return connector;
    }
}
