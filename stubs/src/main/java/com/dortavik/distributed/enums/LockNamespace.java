// Stand-in for the maker's distributed library: namespaces of distributed locks (only the members this project calls).
package com.dortavik.distributed.enums;

public enum LockNamespace {
  TRIP_BOOK
}
