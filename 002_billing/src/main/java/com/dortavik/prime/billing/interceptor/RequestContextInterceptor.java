/*
 * Rejects with HTTP 400 any non-OPTIONS request whose "Business" header is not the name of a
 * BusinessContext constant. Otherwise it stores that constant in the shared UserContext for the
 * handler.
 */
package com.dortavik.prime.billing.interceptor;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.BusinessContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Service
public class RequestContextInterceptor extends HandlerInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(RequestContextInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
            Object handler) {

        if (request.getMethod().equals(HttpMethod.OPTIONS.toString())) {
            return true;
        }

        UserContext userContext = UserContext.current();

        try {
            // Enum.valueOf throws both for a missing header, which gives a null name, and for any
            // name that is not an exact, case-sensitive constant, and the catch below handles
            // both.
            userContext.setBusinessContext(
                    BusinessContext.valueOf(request.getHeader("Business")));
        } catch (Exception e) {
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Business Context invalid");
            } catch (IOException e1) {
                log.error("Error in sending response : {}", ExceptionUtils.getFullStackTrace(e1));
            }
            // Returning false stops the handler chain even when sending the error failed and was
            // only logged.
            return false;
        }
        return true;
    }

}
