/*
 * When a node was added relative to a trip (before, during or after), each with display text.
 */
package com.dortavik.prime.tracking.pilot.common.enums.scorecard;

public enum NodeAdditionStatus {
  BEFORE_TRIP("Before Trip"),
  DURING_TRIP("During Trip"),
  POST_TRIP("Post Trip"),
  ;
  private String text;

  NodeAdditionStatus(String s) {
    text = s;
  }

  public String getText() {
    return this.text;
  }
}
