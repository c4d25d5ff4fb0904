/*
 * Two directions a handover activity can take: incoming or outgoing.
 */
package com.dortavik.prime.tracking.pilot.common.enums.handover;

public enum  HandOverActivityType {
  INCOMING,
  OUTGOING;

}
