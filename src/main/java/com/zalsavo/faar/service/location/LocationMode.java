package com.zalsavo.faar.service.location;

/**
 * What a monitoring cycle or request is for.
 */
public enum LocationMode {
    LOCATION
}
