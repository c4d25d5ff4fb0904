package com.dortavik.prime.tracking.pilot.common.util.excel;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads a sheet written in GenericReportGeneratorImpl's layout back into objects: the first row
 * holds field names, each later row one object. A column whose title is not a field is ignored;
 * a row with no value at all is skipped. Text is converted to the field's type (numbers,
 * booleans, enums by name, DateTime in +5:30 and LocalTime by the given patterns). A cell that
 * is blank or cannot be converted leaves the field null and is reported in errorList (when given)
 * with the object and the column title.
 */
public abstract class GenericReportReaderImpl {

  private static final DateTimeZone IST_OFFSET = DateTimeZone.forOffsetHoursMinutes(5, 30);

  public static <T> Collection<T> read(Sheet sheet, Class<T> schemaClass,
      List<ExcelReadErrorWrapper> errorList) {
    // Same defaults as the writer.
    return read(sheet, schemaClass, "dd/MM/yy HH:mm", "HH:mm:ss", errorList);
  }

  public static <T> Collection<T> read(Sheet sheet, Class<T> schemaClass,
      String dateAndTimeFormat, String timeOnlyFormat, List<ExcelReadErrorWrapper> errorList) {
    DateTimeFormatter dateAndTimeFormatter =
        DateTimeFormat.forPattern(dateAndTimeFormat).withZone(IST_OFFSET);
    DateTimeFormatter timeOnlyFormatter = DateTimeFormat.forPattern(timeOnlyFormat);
    DataFormatter dataFormatter = new DataFormatter();
    List<T> result = new ArrayList<>();
    Row header = sheet == null ? null : sheet.getRow(sheet.getFirstRowNum());
    if (header == null) {
      return result;
    }
    Map<Integer, Field> columns = new HashMap<>();
    for (Cell cell : header) {
      String title = dataFormatter.formatCellValue(cell).trim();
      for (Field field : schemaClass.getDeclaredFields()) {
        if (!field.isSynthetic() && field.getName().equals(title)) {
          columns.put(cell.getColumnIndex(), field);
        }
      }
    }
    for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
      Row row = sheet.getRow(r);
      if (row == null || isEmpty(row, dataFormatter)) {
        continue;
      }
      T object;
      try {
        object = schemaClass.newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Cannot create " + schemaClass.getName(), e);
      }
      for (Map.Entry<Integer, Field> column : columns.entrySet()) {
        Field field = column.getValue();
        Cell cell = row.getCell(column.getKey());
        try {
          String text = cell == null ? "" : dataFormatter.formatCellValue(cell).trim();
          if (text.isEmpty()) {
            throw new IllegalArgumentException("Cell is blank");
          }
          Object value = convert(cell, text, field.getType(), dateAndTimeFormatter,
              timeOnlyFormatter);
          new PropertyDescriptor(field.getName(), schemaClass).getWriteMethod()
              .invoke(object, value);
        } catch (Exception e) {
          if (errorList != null) {
            errorList.add(new ExcelReadErrorWrapper(e, object, field.getName()));
          }
        }
      }
      result.add(object);
    }
    return result;
  }

  private static boolean isEmpty(Row row, DataFormatter dataFormatter) {
    for (Cell cell : row) {
      if (!dataFormatter.formatCellValue(cell).trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Cell cell, String text, Class<?> type,
      DateTimeFormatter dateAndTimeFormatter, DateTimeFormatter timeOnlyFormatter) {
    if (type == String.class) {
      return text;
    }
    if (type == DateTime.class) {
      if (cell.getCellTypeEnum() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
        return LocalDateTime.fromDateFields(cell.getDateCellValue()).toDateTime(IST_OFFSET);
      }
      return dateAndTimeFormatter.parseDateTime(text);
    }
    if (type == LocalTime.class) {
      return timeOnlyFormatter.parseLocalTime(text);
    }
    if (type == Boolean.class || type == boolean.class) {
      return Boolean.valueOf(text);
    }
    if (type.isEnum()) {
      return Enum.valueOf((Class<Enum>) type, text.toUpperCase());
    }
    // Numbers: read the raw numeric value where there is one, so display formatting does not
    // round it.
    String number = cell.getCellTypeEnum() == CellType.NUMERIC
        ? BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString() : text.replace(",", "");
    if (type == BigDecimal.class) {
      return new BigDecimal(number);
    }
    if (type == Double.class || type == double.class) {
      return Double.valueOf(number);
    }
    if (type == Float.class || type == float.class) {
      return Float.valueOf(number);
    }
    if (type == Long.class || type == long.class) {
      return new BigDecimal(number).longValueExact();
    }
    if (type == Integer.class || type == int.class) {
      return new BigDecimal(number).intValueExact();
    }
    throw new IllegalArgumentException("Unsupported field type " + type.getSimpleName());
  }
}
