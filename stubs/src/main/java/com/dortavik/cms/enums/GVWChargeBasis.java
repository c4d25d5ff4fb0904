// Stand-in for the maker's CMS (contract management) library: basis of a gross vehicle weight surcharge (only the members this project calls).
package com.dortavik.cms.enums;

public enum GVWChargeBasis {
  NOT_APPLICABLE, PER_TRIP, PERCENTAGE
}
