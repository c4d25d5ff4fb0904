/*
 * Exposes annexure operations over HTTP under /annexures. Each handler passes its request value
 * straight to AnnexureService and wraps the result in the shared Response envelope, except the
 * download, which returns the service's ResponseEntity as it is. The source endpoint takes the
 * client code as a query parameter, the per-client list endpoints take it from the path, and
 * client generation takes a full AnnexureDTO body. Every handler declares a required Authorization
 * header through a Swagger annotation, which only adds it to the API documentation.
 */
package com.dortavik.prime.billing.controller;

import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.AnnexureDTO;
import com.dortavik.prime.billing.dto.AnnexureLiteDTO;
import com.dortavik.prime.billing.service.AnnexureService;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/annexures")
public class AnnexureController {

    private static final Logger log = LoggerFactory.getLogger(AnnexureController.class);
    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private AnnexureService annexureService;

    @RequestMapping(value = "/source", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    public Response<AnnexureDTO> generateSourceAnnexure(@RequestParam(name = "clientcode") String clientCode) {
        // The raw Response constructor wraps whatever the service returns. The source annexure is
        // chosen by the clientcode query parameter, e.g. GET /annexures/source?clientcode=ABC.
        return new Response(annexureService.generateSourceAnnexure(clientCode));
    }

    @RequestMapping(value = "/clients", method = RequestMethod.POST)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    public Response<AnnexureDTO> generateClientAnnexure(@RequestBody AnnexureDTO annexureDTO) {
        return new Response(annexureService.generateClientAnnexure(annexureDTO));
    }

    @RequestMapping(value = "/clients/{clientcode}", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    public Response<List<AnnexureDTO>> getClientAnnexure(@PathVariable(name = "clientcode") String clientCode) {
        // Returns full DTOs for the annexures of the client named in the path; the /lite endpoint
        // below returns the smaller AnnexureLiteDTO form for the same client.
        return new Response(annexureService.getClientAnnexures(clientCode));
    }

    @RequestMapping(value = "/clients/{clientcode}/lite", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    public Response<List<AnnexureLiteDTO>> getClientAnnexuresLite(@PathVariable(name = "clientcode") String clientCode) {
        return new Response(annexureService.getClientAnnexuresLite(clientCode));
    }

    @RequestMapping(value = "/{code}/download", method = RequestMethod.GET)
    @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
        dataType = "string", paramType = "header")
    public ResponseEntity<byte[]> downloadClientAnnexure(@PathVariable(name = "code") String annexureCode) {
        // Not wrapped in Response: the service builds the whole ResponseEntity, so its headers,
        // status and byte body reach the client unchanged.
        return annexureService.downloadClientAnnexure(annexureCode);
    }


}
