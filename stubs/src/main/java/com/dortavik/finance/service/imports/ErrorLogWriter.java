// Stand-in for the maker's finance library: writes the rows an import rejected, each with its error, to a CSV file (only the members this project calls).
package com.dortavik.finance.service.imports;

import com.dortavik.finance.service.document.impl.Row;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ErrorLogWriter implements Closeable {

  private final Path file;
  private final List<String> header;
  private BufferedWriter writer;
  private int count;

  /**
   * The file is made on the first write: the file's own header plus an "error" column.
   */
  public ErrorLogWriter(Path file, List<String> header) {
    this.file = file;
    this.header = header;
  }

  public synchronized void writeToLog(Row row, String error) {
    try {
      if (writer == null) {
        writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
        List<String> columns = new ArrayList<>(header);
        columns.add("error");
        writeLine(columns);
      }
      List<String> cells = new ArrayList<>(row.getValues());
      cells.add(error);
      writeLine(cells);
      count++;
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write import error log " + file, e);
    }
  }

  public synchronized int getCount() {
    return count;
  }

  private void writeLine(List<String> cells) throws IOException {
    writer.write(cells.stream().map(ErrorLogWriter::escape).collect(Collectors.joining(",")));
    writer.newLine();
  }

  private static String escape(String value) {
    if (value == null) {
      return "";
    }
    return value.contains(",") || value.contains("\"") || value.contains("\n")
        ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
  }

  @Override
  public synchronized void close() throws IOException {
    if (writer != null) {
      writer.close();
    }
  }
}
