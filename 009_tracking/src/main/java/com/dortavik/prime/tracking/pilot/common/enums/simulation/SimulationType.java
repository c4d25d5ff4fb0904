/*
 * Four simulation variants: original or TDS, each balanced or unbalanced.
 */
package com.dortavik.prime.tracking.pilot.common.enums.simulation;

public enum SimulationType {

  ORIGINAL_BALANCED,
  ORIGINAL_UNBALANCED,
  TDS_BALANCED,
  TDS_UNBALANCED
}
