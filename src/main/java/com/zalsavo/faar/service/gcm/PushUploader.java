/*
 * Sends the device's push token to the server. uploadToken builds a UserPushDetail with platform
 * "android" and the token, and posts it through the RestPostWorker to the URL configured under
 * "pushdetail". The nested UploadCallback only logs the result, so a failed upload is neither
 * retried nor reported back to whoever called uploadToken.
 */
package com.zalsavo.faar.service.gcm;

import com.zalsavo.faar.protocol.UserPushDetail;
import com.zalsavo.faar.service.ServiceCallback;
import com.zalsavo.faar.service.UrlConfig;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the push token to the server
 */
public class PushUploader {
    /**
     * Package-private static so that the static nested callback can log through it.
     */
    static final Logger log = LoggerFactory.getLogger(PushUploader.class);

    private final RestPostWorker<UserPushDetail> restPostWorker;
    private final UrlConfig urlConfig;

    public PushUploader(RestPostWorker<UserPushDetail> restPostWorker, UrlConfig urlConfig) {
        this.restPostWorker = restPostWorker;
        this.urlConfig = urlConfig;
    }

    /**
     * Posts asynchronously. This method returns before the server answers, and the outcome reaches
     * only the UploadCallback.
     */
    public final void uploadToken(final String token) {
        String url = this.urlConfig.getUrl("pushdetail");
        final UserPushDetail detail = new UserPushDetail();
        // The platform is fixed; only the token varies between calls.
        detail.setPlatform("android");
        detail.setToken(token);

        // Each upload gets a new callback instance; the callback holds no state.
        this.restPostWorker.post(url, detail, UserPushDetail.class, new UploadCallback());
    }

    /**
     * Static and stateless, with no reference to the outer uploader; both outcomes end in a log
     * line.
     */
    private static final class UploadCallback implements ServiceCallback {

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
}
