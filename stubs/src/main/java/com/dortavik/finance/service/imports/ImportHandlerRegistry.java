// Stand-in for the maker's finance library: which ImportHandler serves each import type (only the members this project calls).
package com.dortavik.finance.service.imports;

import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class ImportHandlerRegistry {

  private final Map<ImportType, ImportHandler> handlers = new ConcurrentHashMap<>();

  /**
   * A later registration for the same type replaces the earlier one.
   */
  public void registerHandler(ImportType type, ImportHandler handler) {
    handlers.put(type, handler);
  }

  public ImportHandler getHandler(ImportType type) {
    return handlers.get(type);
  }
}
