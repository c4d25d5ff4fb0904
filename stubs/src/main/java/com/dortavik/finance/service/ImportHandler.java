// Stand-in for the maker's finance library: handles the rows of one import type; registered with ImportHandlerRegistry (only the members this project calls).
package com.dortavik.finance.service;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;

/**
 * Called in this order: preProcess with all rows (it may log errors and throw to fail the whole
 * file), handleRow once per row (a thrown exception rejects that row only), postProcess with the
 * finished log. Handlers written for the older two-argument handleRow keep working.
 */
public interface ImportHandler {

  default void preProcess(DelimitedFileParser.RowIterator rowIterator,
      ErrorLogWriter errorLogWriter, String additionalParam) {
  }

  default void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    handleRow(row, importTemplate);
  }

  default void handleRow(Row row, ImportTemplate importTemplate) {
    throw new UnsupportedOperationException("handleRow is not implemented");
  }

  default void postProcess(ImportLog importLog) {
  }
}
