// Stand-in for Vyom's docs client: generates documents from templates on the Vyom docs service,
// called over HTTP at the URL given to register (only the members this project calls).
package com.vyom.docs.client.service.interfaces;

import com.vyom.athena.base.enums.RequestSourceEnum;
import com.vyom.athena.base.exception.ProcessingException;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.docs.client.dto.GenerateDocumentRequestDto;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;

public interface DocsServiceClient {

  /** Remembers the caller's source, password and the docs service URL for later calls. */
  void register(RequestSourceEnum source, String password, String url);

  GenerateDocumentResponseDto generate(GenerateDocumentRequestDto request)
      throws TransportException, ProcessingException;
}
