// Stand-in for the maker's finance library: reads a delimited (CSV) file: a header line, then one Row per line (only the members this project calls).
package com.dortavik.finance.service.document.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import lombok.Getter;

@Getter
public class DelimitedFileParser {

  private final List<String> header;
  private final List<Row> rows = new ArrayList<>();

  /**
   * Reads the whole stream. Cells are split at the delimiter; a cell in double quotes may hold the
   * delimiter, line breaks and doubled quotes. Blank lines are skipped.
   */
  public DelimitedFileParser(InputStream inputStream, char delimiter) throws IOException {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    List<List<String>> records = readRecords(reader, delimiter);
    header = records.isEmpty() ? Collections.emptyList() : records.get(0);
    for (int i = 1; i < records.size(); i++) {
      rows.add(new Row(i + 1, header, records.get(i)));
    }
  }

  public RowIterator rowIterator() {
    return new RowIterator(rows);
  }

  private static List<List<String>> readRecords(BufferedReader reader, char delimiter)
      throws IOException {
    List<List<String>> records = new ArrayList<>();
    List<String> record = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    int c;
    while ((c = reader.read()) != -1) {
      char ch = (char) c;
      if (quoted) {
        if (ch == '"') {
          reader.mark(1);
          int next = reader.read();
          if (next == '"') {
            cell.append('"');
          } else {
            quoted = false;
            if (next != -1) {
              reader.reset();
            }
          }
        } else {
          cell.append(ch);
        }
      } else if (ch == '"') {
        quoted = true;
      } else if (ch == delimiter) {
        record.add(cell.toString());
        cell.setLength(0);
      } else if (ch == '\n') {
        endRecord(records, record, cell);
        record = new ArrayList<>();
      } else if (ch != '\r') {
        cell.append(ch);
      }
    }
    endRecord(records, record, cell);
    return records;
  }

  private static void endRecord(List<List<String>> records, List<String> record,
      StringBuilder cell) {
    record.add(cell.toString());
    cell.setLength(0);
    if (!(record.size() == 1 && record.get(0).trim().isEmpty())) {
      records.add(record);
    }
  }

  /**
   * Walks the rows of a file once.
   */
  public static class RowIterator implements Iterator<Row> {

    private final Iterator<Row> iterator;

    public RowIterator(List<Row> rows) {
      this.iterator = rows.iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public Row next() {
      return iterator.next();
    }
  }
}
