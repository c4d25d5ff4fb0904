/*
 * Declares fetching SSO group names with a forceRefresh flag, and mapping a set of group names to
 * a UserSsoGroup.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.UserSsoGroup;

import java.util.HashSet;
import java.util.Set;

public interface SSOSuperGroupFetcherService {

  HashSet<String> getSsoGroups(boolean forceRefresh);

  UserSsoGroup getUserSsoGroup(Set<String> ssoGroups);


}
