/*
 * Opening and closing tags of an HTML table row and cell, for building table markup as strings.
 */
package com.dortavik.prime.tracking.pilot.common.constants;

public final class HtmlTagConstants {

  public static final String ROW_START = "<tr>";
  public static final String ROW_END = "</tr>";
  public static final String COLUMN_START = "<td>";
  public static final String COLUMN_END = "</td>";

  private HtmlTagConstants() {
  }
}
