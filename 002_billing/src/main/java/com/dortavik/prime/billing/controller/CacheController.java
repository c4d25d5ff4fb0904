/*
 * Gives an HTTP trigger, GET /caches/refresh, that asks the injected ICacheFactory to refresh its
 * caches and then replies with an empty Response.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.cache.ICacheFactory;

import io.swagger.annotations.ApiImplicitParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/caches")
public class CacheController {

    private static final Logger log = LoggerFactory.getLogger(CacheController.class);
    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private ICacheFactory cacheFactory;

    @RequestMapping(value = "/refresh", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, 
            dataType = "string", paramType = "header")
    public Response refreshCaches(){
        // Runs synchronously within the request, so the reply goes out only after refreshCache
        // returns; an exception thrown here propagates instead of the empty Response.
        cacheFactory.refreshCache();
        return new Response();
    }

}
