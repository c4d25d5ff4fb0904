/*
 * Four engagement screen kinds, plain constants with no attached data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.engagement;

public enum ScreenType {
  NEARBY_SCREEN,
  MEDICAL_CARD,
  SPLIT_SCREEN,
  POLICY_BENEFIT_SCREEN
}
