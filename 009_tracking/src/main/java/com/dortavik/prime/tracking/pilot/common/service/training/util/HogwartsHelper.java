/*
 * Static helpers for calls to the training system: request headers carrying the acting user id and
 * the PILOT_TRAINING client key, and a check on the response status.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.util;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

public class HogwartsHelper {

  private HogwartsHelper() {

  }

  private static final String USER_REF_ID = "User-Ref-Id";
  private static final String CLIENT_KEY = "Client-Key";
  private static final String CLIENT_KEY_VALUE = "PILOT_TRAINING";

  public static HttpHeaders getHttpHeaders(Long userId) {
    HttpHeaders httpHeaders = new HttpHeaders();
    httpHeaders.add(USER_REF_ID, String.valueOf(userId));
    httpHeaders.add(CLIENT_KEY, CLIENT_KEY_VALUE);
    return httpHeaders;
  }

  /**
   * Only exactly 200 counts; codes HttpStatus cannot resolve, and other 2xx codes such as 201 or
   * 204, give false.
   */
  public static boolean isResponseOK(int status) {
    HttpStatus httpStatus = HttpStatus.resolve(status);
    if(httpStatus == null){
      return false;
    }
    return httpStatus.equals(HttpStatus.OK);
  }

}
