// Stand-in for the maker's finance library: business a request works for (named like the CMS service types) (only the members this project calls).
package com.dortavik.finance.enums;

public enum BusinessContext {
  PRIME, GREEN
}
