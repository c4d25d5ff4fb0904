/*
 * Implements PDF generation on top of the docs service client. generatePdf fixes the format and
 * delegates to a private generate method. That method fills a request DTO, logs it as JSON, calls
 * the client, and rejects empty results. A returned DTO therefore always has a non-empty URL; any
 * other outcome surfaces as an exception.
 */
package com.dortavik.prime.tracking.pilot.common.service.external.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.service.external.DocumentExternalService;
import com.vyom.athena.base.exception.ProcessingException;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.athena.base.utils.StringUtils;
import com.vyom.docs.client.dto.GenerateDocumentRequestDto;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;
import com.vyom.docs.client.enums.FileFormat;
import com.vyom.docs.client.service.interfaces.DocsServiceClient;

import java.io.IOException;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentExternalServiceImpl implements DocumentExternalService {

    private static final Logger log = LoggerFactory.getLogger(DocumentExternalServiceImpl.class);

    DocsServiceClient docsServiceClient;
    ObjectMapper objectMapper;

    @Override
    public GenerateDocumentResponseDto generatePdf(String templateId, String documentName,
                                                   Map<String, Object> templateParams)
            throws TransportException, ProcessingException, IOException {
        return generate(templateId, documentName, templateParams, FileFormat.PDF);
    }

    /**
     * This is the single path for building requests, with the format passed in; generatePdf is
     * currently its only caller.
     */
    private GenerateDocumentResponseDto generate(String templateId, String documentName,
                                                 Map<String, Object> templateParams, FileFormat fileFormat)
            throws TransportException, ProcessingException, IOException {
        GenerateDocumentRequestDto generateDocumentRequestDto = new GenerateDocumentRequestDto();
        generateDocumentRequestDto.setTemplateId(templateId);
        generateDocumentRequestDto.setTemplateParams(templateParams);
        generateDocumentRequestDto.setDocumentName(documentName);
        generateDocumentRequestDto.setFileFormat(fileFormat);


        // The JSON is built only for the log line below. A Jackson serialization error is an
        // IOException, so it aborts the method before the docs client is ever called.
        String jsonString = objectMapper.writeValueAsString(generateDocumentRequestDto);
        log.info(jsonString);

        GenerateDocumentResponseDto documentResponseDto = docsServiceClient.generate(generateDocumentRequestDto);
        log.info("GenerateDocumentResponseDto {}", documentResponseDto);

        // A null response and a response without a URL are treated alike. Each is logged with all
        // inputs and raised as ProcessingException, so callers need not null-check the result.
        if (documentResponseDto == null || StringUtils.isEmpty(documentResponseDto.getUrl())) {
            log.error("Document generation failed for templateId {}, document name {}, template Params {}, fileFormat {}"
                    , templateId, documentName, templateParams, fileFormat);
            throw new ProcessingException("DOCUMENT GENERATION FAILED");
        }
        return documentResponseDto;
    }
}
