/*
 * Connects profile and interest operations to the processor layer. A profile fetch passes
 * authenticate and then runs a request built from the factory's profile processor and profile
 * store. Custom attributes are translated by the mapper and read from or written to the profile
 * store directly. The constructor also registers the supplied interest-change listener with the
 * factory's notifier, so building an instance subscribes that listener.
 */
package com.dorrizo.usercontext.internal.interests;

import com.zalsavo.faar.service.ProcessorFactory;
import com.zalsavo.faar.service.profile.ProfileStore;
import com.dorrizo.usercontext.Callback;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.interests.privateapi.InternalInterestsConnector;
import com.dorrizo.usercontext.privateapi.InternalContextConnector;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterestsConnectorImpl extends InternalContextConnector implements InternalInterestsConnector {

    private static final Logger log = LoggerFactory.getLogger(InterestsConnectorImpl.class);

    private RemoteProfileMapper profileMapper;
    /**
     * Taken from the factory once, at construction, and used by both attribute methods;
     * requestProfile instead asks the factory for the store again on each call.
     */
    private ProfileStore profileStore;

    public InterestsConnectorImpl(ProcessorFactory processorFactory,
                                  RequestFactory requestFactory,
                                  RemoteProfileMapper profileMapper,
                                  UserContextInterestChangeListener listener) {
        super(processorFactory, requestFactory);
        this.profileMapper = profileMapper;
        this.profileStore = processorFactory.getProfileStore();

        // require interest change notifications
        getProcessorFactory().getInterestChangeNotifier().addListener(listener);
    }

    @Override
    public void requestProfile(Callback<Profile> callback) {
        log.trace("Call getProfile");
        // Nothing is requested unless authenticate returns true for this callback; otherwise this
        // method issues no request itself. A new profile request is built on every call from the
        // processor and store the factory supplies at that moment.
        if (authenticate(callback)) {
            getRequestFactory().getProfileRequest(
                    getProcessorFactory().getProfileProcessor(),
                    getProcessorFactory().getProfileStore())
                    .execute(callback);
        }
    }

    @Override
    public void setCustomAttributes(CustomAttributes attributes) {
        // Maps connector object into the internal profile object.
        com.qlabs.profile.CustomAttributes mappedAttributes = profileMapper.map(attributes);
        // The mapped attributes go straight into the store, with no authentication check, unlike
        // requestProfile.
        profileStore.setCustomAttributes(mappedAttributes);
    }

    @Override
    public CustomAttributes getCustomAttributes() {
        // Reads the internal attributes from the store and converts them with the mapper's
        // overload for the internal type; no authentication check is made here either.
        com.qlabs.profile.CustomAttributes profileAttributes = profileStore.getCustomAttributes();
        // Map the internal profile object to a connector object.
        return profileMapper.map(profileAttributes);
    }

}
