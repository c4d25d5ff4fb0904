// Stand-in for the maker's CMS (contract management) library: source of published diesel rates (only the members this project calls).
package com.dortavik.cms.constants;

public enum DieselRateSource {
  IOCL, MY_PETROL_PRICE
}
