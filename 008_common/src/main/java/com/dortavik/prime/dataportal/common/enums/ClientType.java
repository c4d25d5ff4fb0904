/*
 * Enumerates the two client categories; Client persists the chosen constant by name.
 */
package com.dortavik.prime.dataportal.common.enums;

public enum ClientType {
	COLD,
	DRY
}
