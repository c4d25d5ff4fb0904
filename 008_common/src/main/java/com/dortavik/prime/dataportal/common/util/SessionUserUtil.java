package com.dortavik.prime.dataportal.common.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SessionUserUtil {

  private SessionUserUtil() {
  }

  /**
   * The email of the signed-in user: the principal of the current thread's Spring Security
   * authentication. Null when nobody (or only an anonymous user) is signed in, or the principal is
   * not a plain name.
   */
  public static String getSessionUserEmail() {
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (authentication != null && !(authentication instanceof AnonymousAuthenticationToken)
        && authentication.getPrincipal() instanceof String) {
      return (String) authentication.getPrincipal();
    }
    return null;
  }
}
