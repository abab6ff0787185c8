package com.zalsavo.faar.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's settings, from the asset properties/usercontext.properties: the server address and
 * the endpoints under it, and the GCM sender id.
 */
public class UrlConfig {

    private static final Logger log = LoggerFactory.getLogger(UrlConfig.class);

    private final Properties properties = new Properties();

    public UrlConfig(Context context) {
        try (InputStream in = context.getAssets().open("properties/usercontext.properties")) {
            this.properties.load(in);
        } catch (IOException e) {
            log.error("SDK settings missing", e);
        }
    }

    public final String getUrl(String name) {
        return this.properties.getProperty("server.url", "") + name;
    }

    /** Null when the settings give none. */
    public final String getSenderId() {
        String senderId = this.properties.getProperty("gcm.sender.id", "").trim();
        return senderId.isEmpty() ? null : senderId;
    }
}
