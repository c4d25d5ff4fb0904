/*
 * Returns whatever UserContext.current() yields, at GET /prime-billing/user; the handler keeps no
 * state and only wraps that context in a Response.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/prime-billing")
public class UserProfileController {

  private static final Logger log = LoggerFactory.getLogger(UserProfileController.class);
  private static final String AUTHORIZATION_KEY = "Authorization";

  @RequestMapping(value = "/user", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<UserContext> getUserContext() {
    // The context object goes into the Response unchanged, and no field is filtered or copied
    // here.
    return new Response(UserContext.current());
  }
}
