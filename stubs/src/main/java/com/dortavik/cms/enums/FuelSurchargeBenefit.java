// Stand-in for the maker's CMS (contract management) library: who a fuel surcharge benefits (only the members this project calls).
package com.dortavik.cms.enums;

public enum FuelSurchargeBenefit {
  CLIENT, DORTAVIK
}
