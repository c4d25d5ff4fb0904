/*
 * Lists command states; constant names are lowercase, so name() yields lowercase text.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum EuroscanCommandStatus {

  waiting,
  completed,
  aborted,
  failed,
  replaced,
  issued,
  unsupported,
  unknown

}
