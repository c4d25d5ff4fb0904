// Stand-in for Vyom's athena-base library: the business unit a request comes from (only the members this project calls).
package com.vyom.athena.base.enums;

public enum RequestSourceEnum {
  DEMAND
}
