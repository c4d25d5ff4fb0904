package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Values the pilot app sends as request headers: "language" (e.g. "hi"), "buildNumber" and
 * "pilotId". Outside a request, or without the header, the language is "en" and the others null
 * (the pilot id then falls back to the user of the current context).
 */
public final class HttpRequestUtils {

  private static final String DEFAULT_LANGUAGE = "en";

  private HttpRequestUtils() {
  }

  public static String getLanguage() {
    String language = header("language");
    return language == null || language.isEmpty() ? DEFAULT_LANGUAGE : language;
  }

  public static Integer getAppBuildNumber() {
    String buildNumber = header("buildNumber");
    return buildNumber == null || buildNumber.isEmpty() ? null : Integer.valueOf(buildNumber.trim());
  }

  public static Long getPilotId() {
    String pilotId = header("pilotId");
    if (pilotId != null && !pilotId.isEmpty()) {
      return Long.valueOf(pilotId.trim());
    }
    return CommonUserContext.current().getUserId();
  }

  private static String header(String name) {
    RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
    if (!(attributes instanceof ServletRequestAttributes)) {
      return null;
    }
    HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
    return request.getHeader(name);
  }
}
