/*
 * Ten layout styles for engagement content, plain constants without attached data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.engagement;

public enum ViewType {
  BLOCK,
  BULLETED_LIST,
  VERTICAL_LIST,
  OR_SEPARATED_LIST,
  SPLIT,
  ICON_ON_TOP_LIST,
  ICON_ON_LEFT_LIST,
  NEARBY_LIST,
  E_CARD,
  HTML
}
