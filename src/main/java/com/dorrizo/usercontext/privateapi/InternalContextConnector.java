package com.dorrizo.usercontext.privateapi;

import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.zalsavo.faar.service.ProcessorFactory;

/**
 * The base of the connectors: the shared processors, the request factory, and the check that the
 * user has enabled the SDK before a request runs.
 */
public abstract class InternalContextConnector {

    private final ProcessorFactory processorFactory;
    private final RequestFactory requestFactory;

    protected InternalContextConnector(ProcessorFactory processorFactory,
                                       RequestFactory requestFactory) {
        this.processorFactory = processorFactory;
        this.requestFactory = requestFactory;
    }

    protected ProcessorFactory getProcessorFactory() {
        return processorFactory;
    }

    protected RequestFactory getRequestFactory() {
        return requestFactory;
    }

    /**
     * False, after telling the callback's failure, until the user has enabled the SDK.
     */
    protected boolean authenticate(Callback<?> callback) {
        if (processorFactory.getGeofencePermissionProcessor().isEnabled()) {
            return true;
        }
        callback.failure(GeofencePermissionProcessor.NOT_PERMITTED, "User has not enabled the SDK");
        return false;
    }
}
