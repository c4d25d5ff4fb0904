/*
 * Classes detention by stage: loading, touching or unloading.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum DetentionType {
  LOADING,
  TOUCHING,
  UNLOADING
}
