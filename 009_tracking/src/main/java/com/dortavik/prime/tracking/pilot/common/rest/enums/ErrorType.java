/*
 * Broad category of a REST failure: server, client or other.
 */
package com.dortavik.prime.tracking.pilot.common.rest.enums;

public enum ErrorType {
    SERVER,
    CLIENT,
    OTHERS
}
