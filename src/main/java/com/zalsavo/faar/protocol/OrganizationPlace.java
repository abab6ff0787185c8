package com.zalsavo.faar.protocol;

/**
 * A place an organization defines on the SDK's server.
 */
public class OrganizationPlace extends Place {
}
