package com.zalsavo.faar.protocol;

/**
 * A place the user defines, kept on the device.
 */
public class PrivatePlace extends Place {
}
