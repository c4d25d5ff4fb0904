// Stand-in for the maker's finance library: one data line of a delimited file, its cells looked up by column name (only the members this project calls).
package com.dortavik.finance.service.document.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.Getter;

@Getter
public class Row {

  private final int lineNumber;
  private final List<String> values;
  private final Map<String, String> valuesByColumn = new HashMap<>();

  public Row(int lineNumber, List<String> header, List<String> values) {
    this.lineNumber = lineNumber;
    this.values = values;
    for (int i = 0; i < header.size(); i++) {
      valuesByColumn.put(normalize(header.get(i)), i < values.size() ? values.get(i).trim() : "");
    }
  }

  /**
   * The cell of the named column, or null when the file has no such column. Names match without
   * case and without characters other than letters, digits and '_': "Trip Start Date(dd/mm/yyyy)",
   * "tripstartdate(dd/mm/yyyy)" and "tripstartdateddmmyyyy" name the same column.
   */
  public String getColumnValue(String columnName) {
    return valuesByColumn.get(normalize(columnName));
  }

  public static String normalize(String columnName) {
    return columnName == null ? null : columnName.replaceAll("\\W", "").toLowerCase();
  }
}
