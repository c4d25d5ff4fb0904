// Stand-in for the maker's CMS (contract management) library: kind of client address (only the members this project calls).
package com.dortavik.cms.enums;

public enum AddressType {
  BILLING, MAILING
}
