/*
 * Handles trip book CSV imports under /tripbooks/import. ImportCsvService looks up the
 * ImportTemplate for an import type, and ImportJobService either runs the import or writes a
 * sample file. Uploads always use the POD_CLIENT_FIELDS template; sample downloads choose the
 * template by client code, the caller's business context and the requested import type. Each
 * endpoint is guarded by its own authority, ROLE_TRIPBOOKS_UPLOAD or ROLE_TRIPBOOKS_DOWNLOAD.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.imports.ImportCsvService;
import com.dortavik.prime.billing.service.TripBookService;

import io.swagger.annotations.ApiImplicitParam;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/tripbooks/import")
public class ImportController {

  private static final String AUTHORIZATION_KEY = "Authorization";
  
  @Autowired
  ImportJobService importJobService;

  @Autowired
  ImportCsvService importCsvService;

  @Autowired
  TripBookService tripBookService;

  @RequestMapping(value = "/customField", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header")
  @PreAuthorize(value = "hasAuthority('ROLE_TRIPBOOKS_UPLOAD')")
  public Response<ImportLog> importEntity(@RequestParam(name = "file") MultipartFile file) {
    // The template is fetched on each request. The import then runs with the current user's id
    // from UserContext and with false as its last argument.
    ImportTemplate template = importCsvService.getImportTemplateByType(ImportType.POD_CLIENT_FIELDS);
    return new Response(importJobService.executeImport(file, ImportType.POD_CLIENT_FIELDS,
            template, UserContext.current().getUserId(), false));
  }

  @RequestMapping(value = "/{clientCode}/sample", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
          dataType = "string", paramType = "header")
  @PreAuthorize(value = "hasAuthority('ROLE_TRIPBOOKS_DOWNLOAD')")
  public void getSampleCSV(@PathVariable("clientCode") String clientCode,
      @RequestParam(value = "importType") ImportType importType, HttpServletResponse response)
      throws IOException {

    // The ServiceType below is derived from the business context, so a missing context is reported
    // as a 400 before any template lookup.
    if (UserContext.current().getBusinessContext() == null) {
      throw new PrimeBillingException(400, "Invalid Request Parameters");
    }
    // ServiceType.valueOf maps the context by enum constant name, e.g. a context named X selects
    // ServiceType.X. A context name with no matching ServiceType constant throws
    // IllegalArgumentException.
    ImportTemplate importTemplate = importCsvService.getImportTemplateByType(clientCode,
        ServiceType.valueOf(UserContext.current().getBusinessContext().name()), importType);

    // The sample CSV is written directly to the servlet response, which is why this handler
    // returns void.
    importJobService.getSampleCSV(importType, importTemplate, response);
  }

}
