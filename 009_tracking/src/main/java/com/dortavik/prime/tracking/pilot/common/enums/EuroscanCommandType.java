/*
 * Lists nineteen command kinds with no data attached; name() returns each PascalCase identifier
 * exactly as written, so callers matching on text depend on this spelling.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EuroscanCommandType {
  RequestDataTransfer, CreateEntryAndRequestDataTransfer, ParameterReset, MemoryReset, GetDateTime,
  SetDateTime, ForceActualStore, ForceParameterStore, ChangeSetpoint, CompartmentOnOff,
  ChangeRunMode, ForceDefrost, StartPreTrip, ChangeFridgeSettings, FridgeOnOff,
  ForceIntelliSetStore, DoorLockArmDisArm, DoorLockEmergencyUnlock, WriteParameter
}
