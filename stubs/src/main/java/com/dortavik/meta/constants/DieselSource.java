// Stand-in for the maker's meta-store library: sources of diesel prices kept by the meta-store (only the members this project calls).
package com.dortavik.meta.constants;

public enum DieselSource {
  IOCL, MY_PETROL_PRICE
}
