/*
 * Two pitstop kinds: MPS and TPS.
 */
package com.dortavik.prime.tracking.pilot.common.enums.scorecard;

public enum PitstopType {
  MPS,
  TPS
}
