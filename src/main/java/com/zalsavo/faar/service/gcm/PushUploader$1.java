package com.zalsavo.faar.service.gcm;

import com.zalsavo.faar.service.ServiceCallback;

/**
 * The outcome is only logged. There is no retry, so a failed upload is lost until registration
 * runs again.
 */
final class PushUploader$1  implements ServiceCallback {

    @Override
    public final void success(final Object responseData) {
        PushUploader.log.debug("Push registration ID successfully uploaded to server");
    }

    @Override
    public final void failure(final int responseCode, final String errorMessage) {

        // On error, just log and continue
        PushUploader.log.error("Unable to send push registration ID to server: {}", errorMessage);
    }

}
