// Stand-in for the maker's CMS (contract management) library: kind of contract route (only the members this project calls).
package com.dortavik.cms.constants;

public enum RouteType {
  ONE_WAY_TRIP, ROUND_TRIP
}
