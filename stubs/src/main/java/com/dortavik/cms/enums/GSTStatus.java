// Stand-in for the maker's CMS (contract management) library: GST registration of a client address (only the members this project calls).
package com.dortavik.cms.enums;

public enum GSTStatus {
  REGISTERED, NOT_REGISTERED, EXEMPTED
}
