package com.dorrizo.usercontext;

/**
 * The answer to an asynchronous request: success with its result, or failure with a code and a
 * message. Answers arrive on the main thread.
 */
public interface Callback<T> {

    void success(T result);

    void failure(int errorCode, String message);
}
