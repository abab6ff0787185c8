package com.dorrizo.usercontext.internal;

/**
 * A listener of the location service's context changes.
 */
public interface ContextListener {
}
