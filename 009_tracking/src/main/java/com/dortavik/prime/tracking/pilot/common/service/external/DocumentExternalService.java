/*
 * Declares PDF generation from a template id, document name and parameter map, with transport,
 * processing and I/O failures thrown as checked exceptions.
 */
package com.dortavik.prime.tracking.pilot.common.service.external;

import com.vyom.athena.base.exception.ProcessingException;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

import java.io.IOException;
import java.util.Map;

public interface DocumentExternalService {
    GenerateDocumentResponseDto generatePdf(String templateId, String documentName, Map<String, Object> templateParams)
      throws TransportException, ProcessingException, IOException;
}
