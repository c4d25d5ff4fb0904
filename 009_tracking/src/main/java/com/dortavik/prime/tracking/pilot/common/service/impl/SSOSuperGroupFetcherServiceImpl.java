/*
 * Fetches a user's SSO group names from the login service and caches them per key through the
 * inherited CacheHandler, under the cache name ssoUserGroupCacheMap. getSsoGroups keys the cache
 * by the current request user's email. On a miss, getNonCachedObject supplies the value by calling
 * the login service's user endpoint with that user's bearer token. getUserSsoGroup then reduces a
 * set of group names to a single UserSsoGroup.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.LdapUser;
import com.dortavik.prime.tracking.pilot.common.enums.UserSsoGroup;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.SSOSuperGroupFetcherService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SSOSuperGroupFetcherServiceImpl extends CacheHandler<HashSet<String>, String> implements
    SSOSuperGroupFetcherService {

  private static final Logger log = LoggerFactory.getLogger(SSOSuperGroupFetcherServiceImpl.class);

  @Autowired
  PrimeRestClient primeRestClient;

  @Value("${login.base.url}")
  private String ssoUrl;

  @Override
  public HashSet<String> getSsoGroups(boolean validate) {
    // Without an email in the user context, nothing is fetched and null is returned. Otherwise the
    // inverse of validate is passed to the inherited get.
    String email = UserContext.current().getEmail();
    if (null != email) {
      return get(email, !validate);
    }
    log.info("email not available");
    return null;
  }

  @Override
  public UserSsoGroup getUserSsoGroup(Set<String> groups) {

    // Among the enum constants whose group name matches any given name ignoring case, the one with
    // the lowest topological order wins. If constants with order 1 and order 3 both match, order 1
    // is returned; no match yields UNKNOWN.
    return Arrays.stream(UserSsoGroup.values())
        .filter(u -> groups.stream().anyMatch(u.getGroup()::equalsIgnoreCase))
        .min(Comparator.comparing(UserSsoGroup::getTopologicalOrder))
        .orElse(UserSsoGroup.UNKNOWN);
  }

  @Override
  public void init() {
    log.info("Initialisation not needed");
  }

  @Override
  public String getCacheKey() {
    return "ssoUserGroupCacheMap";
  }

  @Override
  public HashSet<String> getNonCachedObject(String cn) {
    HttpHeaders headers = new HttpHeaders();
    headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + UserContext.current().getToken());
    ParameterizedTypeReference<Response<List<LdapUser>>> responseType
        = new ParameterizedTypeReference<Response<List<LdapUser>>>() {
    };
    String url = ssoUrl + "/user?cn=" + cn;
    Response<List<LdapUser>> user = primeRestClient
        .get(url, headers, responseType, false, false);
    // Only the first user in the response contributes groups. A null response or an empty user
    // list yields an empty set rather than null.
    HashSet<String> groups = new HashSet<String>();
    if (null != user && !CollectionUtils.isEmpty(user.getResponse())) {
      groups = new HashSet<String>(user.getResponse().get(0).getGroups());
    }
    return groups;
  }
}
