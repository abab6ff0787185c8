package com.zalsavo.faar.service.gcm;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Runs the GCM registration on an AsyncTask worker thread, because the register call blocks on the
 * network and must not run on the main thread.
 */
final class PushRegistrar$1  extends AsyncTask<Void, Void, Void> {

    private PushRegistrar registrar;
    private String senderId;

    PushRegistrar$1(PushRegistrar pushRegistrar, String senderId) {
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
            String id = this.registrar.gcm.register2(this.senderId);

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
