/*
 * Lists the two training content kinds: video and textual.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.enums;

public enum ContentType {
	VIDEO, TEXTUAL
}
