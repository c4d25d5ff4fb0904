/*
 * Pilot app resource kinds: information, documents, icon and video, without fields.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

public enum PilotAppResourceType {
  INFORMATION,
  DOCUMENTS,
  ICON,
  VIDEO
}
