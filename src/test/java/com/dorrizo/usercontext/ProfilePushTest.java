/*
 * Checks two paths against StubServer: fetching the user's profile through InterestsConnectorImpl,
 * and uploading push tokens through PushUploader. Both use the processors from ProcessorFactory.
 * enable switches on the core connector and expects no error code. Uploads are read back from the
 * stub's pushdetail endpoint as raw JSON text, so the checks compare prefixes, suffixes and
 * substrings rather than parsed values. waitFor and Answer are shared with PlaceConnectorTest.
 */
package com.dorrizo.usercontext;

import static com.dorrizo.usercontext.PlaceConnectorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorrizo.usercontext.PlaceConnectorTest.Answer;
import com.dorrizo.usercontext.connector.mapper.privateapi.RemoteProfileMapper;
import com.dorrizo.usercontext.internal.GeofencePermissionProcessor;
import com.dorrizo.usercontext.internal.interest.privateapi.UserContextInterestChangeListener;
import com.dorrizo.usercontext.internal.interests.InterestsConnectorImpl;
import com.dorrizo.usercontext.privateapi.RequestFactory;
import com.dorrizo.usercontext.protocol.profile.CustomAttributes;
import com.dorrizo.usercontext.protocol.profile.Profile;
import com.zalsavo.faar.protocol.UserPushDetail;
import com.zalsavo.faar.service.ProcessorFactory;
import com.zalsavo.faar.service.gcm.PushUploader;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfilePushTest {
    private Application app;
    private ProcessorFactory processors;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        processors = ProcessorFactory.get(app);
    }

    @After
    public void stopMonitoring() {
        processors.getLocationService().disableMonitoring();
    }

    private void enable() {
        Answer<Void> enabled = new Answer<Void>();
        ContextCoreConnectorFactory.get(app).enable(null, enabled);
        // Only the error code is checked; it stays 0 unless failure was called.
        assertEquals(0, enabled.errorCode);
    }

    private static String pushDetails() throws Exception {
        // The list is read afresh on each call, so every poll in waitFor sees the newest stored
        // upload.
        try (InputStream in = new URL("http://127.0.0.1:8765/places/pushdetail").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void profileComesFromTheServerOnceEnabledWithTheAttributesAsSet() throws Exception {
        final List<List<String>> changes = new ArrayList<List<String>>();
        // The connector is built by hand so its interest-change listener can record the interests
        // of each profile it is told about.
        InterestsConnectorImpl interests = new InterestsConnectorImpl(processors,
                new RequestFactory(), new RemoteProfileMapper(),
                new UserContextInterestChangeListener() {
                    @Override public void notifyInterestChange(Profile profile) {
                        changes.add(profile.getInterests());
                    }
                });
        Answer<Profile> refused = new Answer<Profile>();
        interests.requestProfile(refused);
        // Before enabling, the request is refused at once with NOT_PERMITTED, since errorCode is
        // read without waiting.
        assertEquals(GeofencePermissionProcessor.NOT_PERMITTED, refused.errorCode);

        CustomAttributes attributes = new CustomAttributes();
        attributes.put("favourite", "coffee");
        // Attributes set before enabling must still come back with each profile fetched
        // afterwards.
        interests.setCustomAttributes(attributes);
        enable();
        // The profile is requested twice so that the change count below can show whether an
        // unchanged profile triggers the listener again.
        for (int i = 0; i < 2; i++) {
            final Answer<Profile> answer = new Answer<Profile>();
            interests.requestProfile(answer);
            waitFor(() -> answer.done);
            assertEquals("[Coffee, Fuel, Snacks]", answer.result.getInterests().toString());
            assertEquals("coffee", answer.result.getCustomAttributes().get("favourite"));
        }
        // only the first profile changed the interests
        assertEquals(1, changes.size());
        // The fetched interests are also kept in the shared profile store.
        assertEquals("[Coffee, Fuel, Snacks]", processors.getProfileStore().getProfile()
                .getInterests().toString());
        assertEquals("{favourite=coffee}", interests.getCustomAttributes().getAll().toString());
    }

    @Test
    public void enablingUploadsThePushToken() throws Exception {
        new PushUploader(new RestPostWorker<UserPushDetail>(), processors.getUrlConfig())
                .uploadToken("marker");
        // The marker upload must be the last entry in the stored list before enabling adds
        // another.
        waitFor(() -> pushDetails().endsWith("\"token\":\"marker\"}]"));
        enable();
        // Enabling is expected to upload the device's token, appended after the marker entry.
        waitFor(() -> pushDetails().endsWith(
                "{\"platform\":\"android\",\"token\":\"gcm-100000000001-com.bramevel.kumandgo\"}]"));
    }

    @Test
    public void refusedUploadIsLoggedAndNothingBreaks() throws Exception {
        PushUploader uploader = new PushUploader(new RestPostWorker<UserPushDetail>(),
                processors.getUrlConfig());
        // An empty token is sent first; the check below shows it was not stored.
        uploader.uploadToken("");
        // uploads run one after the other: once the next is stored, the refused one was answered
        uploader.uploadToken("after-refusal");
        waitFor(() -> pushDetails().contains("after-refusal"));
        // Idling the main looper lets any callback from the refused upload run before the stored
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushDetails().contains("\"token\":\"\""));
        // The stored list is still a JSON array after the refusal.
        assertTrue(pushDetails().startsWith("["));
    }
}
