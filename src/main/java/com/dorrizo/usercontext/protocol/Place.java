package com.dorrizo.usercontext.protocol;

/**
 * A place as applications see it: the same id, name and circle (centre and radius in metres) as the
 * SDK's own places.
 */
public class Place extends com.zalsavo.faar.protocol.Place {
}
