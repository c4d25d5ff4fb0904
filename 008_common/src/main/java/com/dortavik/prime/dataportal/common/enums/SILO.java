/*
 * Four silo constants; BusinessOwner stores its chosen one by name.
 */
package com.dortavik.prime.dataportal.common.enums;

public enum SILO {
	INDUSTRIAL, GREEN, ZOOM,ECOM;
}
