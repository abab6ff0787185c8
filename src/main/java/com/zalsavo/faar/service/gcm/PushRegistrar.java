package com.zalsavo.faar.service.gcm;

import android.os.AsyncTask;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers with GCM for the sender id and hands the registration id to the uploader, off the main
 * thread.
 */
public class PushRegistrar {
    static final Logger log = LoggerFactory.getLogger(PushRegistrar.class);

    final GcmClient gcm;
    final PushUploader uploader;

    public PushRegistrar(GcmClient gcm, PushUploader uploader) {
        this.gcm = gcm;
        this.uploader = uploader;
    }

    public final void register(String senderId) {
        if (this.gcm.isPlayServicesAvailable()) {
            new RegistrationTask(this, senderId).execute();
        }
    }

    /**
     * The first four characters only, so that logs don't carry the whole sender id.
     */
    static String senderPrefix(String senderId) {
        if (senderId == null) {
            return "null";
        }
        return senderId.substring(0, Math.min(4, senderId.length()));
    }

    /**
     * Runs the GCM registration on an AsyncTask worker thread, because the register call blocks on the
     * network and must not run on the main thread.
     */
    private static final class RegistrationTask extends AsyncTask<Void, Void, Void> {

        private PushRegistrar registrar;
        private String senderId;

        RegistrationTask(PushRegistrar pushRegistrar, String senderId) {
            registrar = pushRegistrar;
            this.senderId = senderId;
        }

        protected final Void doInBackground(final Void[] unused) {
            return this.registerAndUpload();
        }

        /**
         * Ask gcm to allocate a registration ID, then upload it to the server
         */
        private Void registerAndUpload() {
            try {
                // A null ID is treated like a failure. Nothing is uploaded and only the first part of
                // the sender ID is logged.
                String id = this.registrar.gcm.register(this.senderId);

                if (id != null) {
                    this.registrar.uploader.uploadToken(id);
                }
                else {
                    PushRegistrar.log.error("GCM registration failed for senderId starting with "
                            + PushRegistrar.senderPrefix(this.senderId));
                }
            } catch (IOException ex) {
                PushRegistrar.log.error("GCM registration failed for senderId starting with "
                        + PushRegistrar.senderPrefix(this.senderId), ex);
            }
            // AsyncTask<Void, Void, Void> needs a return value. No result is passed to onPostExecute.
            return null;
        }
    }
}
