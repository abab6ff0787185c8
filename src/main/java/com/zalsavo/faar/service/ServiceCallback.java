package com.zalsavo.faar.service;

/**
 * The outcome of a call to the SDK's server: the answer's body, or its status and message.
 */
public interface ServiceCallback {

    void success(Object responseData);

    void failure(int responseCode, String errorMessage);
}
