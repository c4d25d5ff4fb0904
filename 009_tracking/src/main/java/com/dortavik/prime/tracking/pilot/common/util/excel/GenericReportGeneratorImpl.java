/*
 * Writes a collection of objects to a sheet as a table: a header row of field names, then one row
 * per object, with each non-collection, non-synthetic field read through its bean accessor. How a
 * cell is written depends on the value's runtime type. A failure on one cell is logged without
 * stopping the rest.
 */
package com.dortavik.prime.tracking.pilot.common.util.excel;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Collection;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericReportGeneratorImpl {

  private static final Logger log = LoggerFactory.getLogger(GenericReportGeneratorImpl.class);

  public static <T> void write(Sheet sheet, Class<T> schemaClass, Collection<T> objects) {
    // Defaults to day/month/two-digit-year with hours and minutes for DateTime, and
    // hours:minutes:seconds for LocalTime.
    write(sheet, schemaClass, objects, "dd/MM/yy HH:mm", "HH:mm:ss");
  }

  public static <T> void write(Sheet sheet, Class<T> schemaClass, Collection<T> objects,
      String dateAndTimeFormat, String timeOnlyFormat) {

    DateTimeFormatter dateAndTimeFormatter = DateTimeFormat.forPattern(dateAndTimeFormat);
    DateTimeFormatter timeOnlyFormatter = DateTimeFormat.forPattern(timeOnlyFormat);

    final Field[] fields = schemaClass.getDeclaredFields();

    int rowNum = 0;

    //Write headers
    Row row = sheet.createRow(rowNum++);
    // Column i is the field's index in getDeclaredFields, so skipped fields leave gaps instead of
    // shifting later columns, and data rows use the same index to line up with headers.
    for (int i = 0; i < fields.length; i++) {
      if (!Collection.class.isAssignableFrom(fields[i].getType()) && !fields[i].isSynthetic()) {
        Cell cell = row.createCell(i);
        cell.setCellValue(fields[i].getName());
      }
    }

    //Write Data
    for (final T obj : objects) {
      row = sheet.createRow(rowNum++);
      for (int i = 0; i < fields.length; i++) {
        final Field f = fields[i];
        if (Collection.class.isAssignableFrom(f.getType())) {
          log.debug("Skipping a collection object");
        } else if (!f.isSynthetic()) {

          try {

            final Cell cell = row.createCell(i);

            // PropertyDescriptor needs a conventional getter and setter for the field, such as
            // getName and setName for a field name; if either is missing it throws and that cell
            // stays empty.
            Object value = new PropertyDescriptor(f.getName(), schemaClass).getReadMethod()
                .invoke(obj);

            if (value != null) {

              if (value instanceof Number) {
                // Every Number subtype is stored as a numeric cell through its string form, e.g.
                // Integer 42 becomes 42.0.
                double d = Double.parseDouble(value.toString());
                cell.setCellValue(d);
              } else if (value instanceof DateTime) {
                // DateTime values are shifted to +5:30 before formatting, whatever zone they
                // carry.
                cell.setCellValue(dateAndTimeFormatter
                    .print(((DateTime) value).withZone(DateTimeZone.forOffsetHoursMinutes(5, 30))));
              } else if (value instanceof LocalTime) {
                cell.setCellValue(timeOnlyFormatter.print((LocalTime) value));
              } else {
                cell.setCellValue(value.toString());
              }
            }
          } catch (Throwable th) {
            // Catches Throwable per cell, so one bad field leaves its cell empty and the row
            // continues.
            log.error("Failed for {}", obj, th);
          }
        }
      }
    }
  }

}
