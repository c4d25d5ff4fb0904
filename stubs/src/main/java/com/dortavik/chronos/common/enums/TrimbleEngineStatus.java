// Stand-in for the maker's chronos library: engine (ignition) state reported by Trimble devices (used here as a field type only).
package com.dortavik.chronos.common.enums;

public enum TrimbleEngineStatus {
  ON,
  OFF
}
