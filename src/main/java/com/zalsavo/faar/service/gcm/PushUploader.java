package com.zalsavo.faar.service.gcm;

import com.zalsavo.faar.protocol.UserPushDetail;
import com.zalsavo.faar.service.UrlConfig;
import com.zalsavo.faar.service.rest.privateapi.RestPostWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the push token to the server
 */
public class PushUploader {
    /**
     * Package-visible so the PushUploader$1 callback can log through it.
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
     * only the PushUploader$1 callback.
     */
    public final void uploadToken(final String token) {
        String url = this.urlConfig.getUrl("pushdetail");
        final UserPushDetail detail = new UserPushDetail();
        // The platform is always "android". The token is sent exactly as GCM returned it.
        detail.setPlatform("android");
        detail.setToken(token);

        this.restPostWorker.post(url, detail, UserPushDetail.class, new PushUploader$1());
    }
}
