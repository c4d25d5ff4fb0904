// Stand-in for the maker's CMS (contract management) library: billing cycle of a client contract (only the members this project calls).
package com.dortavik.cms.constants;

public enum BillingCycle {
  MONTHLY
}
