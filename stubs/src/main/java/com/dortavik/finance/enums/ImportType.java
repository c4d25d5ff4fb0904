// Stand-in for the maker's finance library: kinds of CSV import, each served by one registered ImportHandler (only the members this project calls).
package com.dortavik.finance.enums;

public enum ImportType {
  POD_CLIENT_FIELDS,
  CLIENT_ADDRESS,
  FTL_BILLING_READINESS,
  PRIME_DSR_PLAN,
  GREEN_DSR_PLAN,
  PRIME_MANUAL_FSC,
  MARKET_TRIP_IMPORT,
  FAILED_TRIP_BOOK_FIX
}
