/*
 * Serves stored trip book files by bucket name and key. Both endpoints delegate to the same
 * StaticFilesService method and return its ResponseEntity of bytes unchanged.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.prime.billing.dto.S3DocumentRequest;
import com.dortavik.prime.billing.service.StaticFilesService;

import io.swagger.annotations.ApiImplicitParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/staticfiles")
public class StaticFilesController {

    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private StaticFilesService staticFilesService;

    @RequestMapping(value = "/tripbooks", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public ResponseEntity<byte[]> getTripbooksDocuments(@RequestParam String bucketName, @RequestParam String key) {
        // bucketName and key are required query parameters bound by name, e.g.
        // ?bucketName=b&key=k.
        return staticFilesService.getTripbooksDocuments(bucketName, key);
    }

    @RequestMapping(value = "/tripbooks/v2", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    public ResponseEntity<byte[]> getFinanceDocuments(S3DocumentRequest s3DocumentRequest) {
        // The unannotated S3DocumentRequest is filled by Spring from request parameters matching
        // its property names. Its bucket name and key are then handed to the same service call as
        // the first endpoint.
        return staticFilesService.getTripbooksDocuments(s3DocumentRequest.getBucketName(),
            s3DocumentRequest.getKey());
    }

}
