/*
 * Accepts one multipart document upload for a trip book document and hands it to
 * DocumentService.uploadTripBookDocumentToS3, returning that call's Boolean inside Response.
 * Access requires the ROLE_TRIPBOOKS_EDIT_DOCS authority, which Spring Security checks before the
 * handler body runs.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.service.DocumentService;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/documents")
public class DocumentController {

    private static final Logger log = LoggerFactory.getLogger(DocumentController.class);
    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private DocumentService documentService;

    /**
     * Both tripbookid and documentid are required query parameters, so a request missing either
     * one fails during binding before the service is reached. An IOException from handling the
     * file propagates out of the handler.
     */
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
            dataType = "string", paramType = "header")
    @PreAuthorize(value = "hasAuthority('ROLE_TRIPBOOKS_EDIT_DOCS')")
    public Response<Boolean> uplaodDocumentsToLocal(@RequestBody MultipartFile document,
                                                    @RequestParam(name = "tripbookid", required = true) Long tripBookId,
                                                    @RequestParam(name = "documentid", required = true) Long documentId) throws IOException {
        log.info("Document Upload Request for tripBookId: {}", tripBookId);
        // The document and both ids go to the service unchanged, and the Boolean it returns
        // becomes the payload.
        return new Response<>(documentService.uploadTripBookDocumentToS3(document, tripBookId, documentId));
    }
}
