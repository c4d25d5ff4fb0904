/*
 * Copies the caller's OAuth2 identity into the shared UserContext before a Spring MVC handler
 * runs, so later code can read the token, username, roles, contact fields and user id without
 * going back to the security context. preHandle takes the bearer token from the Authorization
 * header, fills the context from the OAuth2Authentication and its request parameters, then puts a
 * summary string into the logging MDC under "mdcData". RequestContextListener clears the same
 * context when the request ends.
 */
package com.dortavik.prime.billing.interceptor;

import com.google.common.base.Joiner;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.UserProfileService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service
public class AuthenticationInterceptor extends HandlerInterceptorAdapter {

	private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

	@Autowired
	private UserProfileService userProfileService;

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {

		// OPTIONS requests pass through before any authentication check, so they reach the handler
		// with an empty context.
		if (request.getMethod().equals(HttpMethod.OPTIONS.toString())) {
			return true;
		}

		String authorization = request.getHeader("Authorization");

		String token = null;

		if (authorization != null) {
			// Only a header of exactly two space-separated parts yields a token: "Bearer abc"
			// gives "abc", while "abc" alone or a double space leaves the token null.
			String[] tokens = authorization.split(" ");
			if (tokens.length == 2) {
				token = tokens[1];
			}
		}

		Object currentAuthentication = SecurityContextHolder.getContext().getAuthentication();

		if (currentAuthentication instanceof OAuth2Authentication) {
			OAuth2Authentication authentication = (OAuth2Authentication) currentAuthentication;

			UserContext userContext = UserContext.current();

			userContext.setToken(token);

			userContext.setUsername(authentication.getName());

			Set<String> authorities = new HashSet<String>();
			for (GrantedAuthority each : authentication.getAuthorities()) {
				authorities.add(each.getAuthority());
			}

			userContext.setAccessRoleSet(authorities);

			Map<String, String> map = authentication.getOAuth2Request().getRequestParameters();

			// A missing key yields null, so profile parameters absent from the OAuth2 request
			// leave these fields null.
			userContext.setEmail(map.containsKey("email") ? map.get("email") : null);
			userContext.setContactNumber(map.containsKey("mobile") ? map.get("mobile") : null);
			userContext.setFirstName(map.containsKey("first_name") ? map.get("first_name") : null);
			userContext.setLastName(map.containsKey("last_name") ? map.get("last_name") : null);

			userContext.setUserId(userProfileService.getCurrentUserId());

			// A null first name becomes empty through useForNull, and an empty last name becomes
			// "", so first name "X" with no last name gives "username:X ".
			String mdcData =
					String.format("[appId:%s | username:%s | email:%s]", "TRIPBOOK", Joiner.on(" ").useForNull("").join(
							userContext.getFirstName(),
							!StringUtils.isEmpty(userContext.getLastName()) ? userContext.getLastName() : ""),
							userContext.getEmail());

			MDC.put("mdcData", mdcData);

			return true;
		}

		// Reached when no OAuth2 authentication is present.
		throw new PrimeBillingException("Something went wrong in Authentication Interceptor");
	}
}
