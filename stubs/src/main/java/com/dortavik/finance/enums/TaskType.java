// Stand-in for the maker's finance library: kinds of scheduled task (only the members this project calls).
package com.dortavik.finance.enums;

public enum TaskType {
  CMS_CLIENT_ADDRESS_UPDATE,
  TRIP_BOOK_POD_TRIGGER,
  PROCESS_TRIPBOOK_DOCUMENTS,
  INVOICE_CLIENT_SETTING_UPDATE
}
