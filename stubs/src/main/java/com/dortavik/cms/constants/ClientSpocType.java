// Stand-in for the maker's CMS (contract management) library: kind of client contact person (only the members this project calls).
package com.dortavik.cms.constants;

public enum ClientSpocType {
  BILLING
}
