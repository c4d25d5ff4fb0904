// Stand-in for Vyom's docs client: the HTTP implementation, found by component scan of this package.
// POSTs the request as JSON to <url>/document/generate with the source and password as headers.
package com.vyom.docs.client.service.interfaces;

import com.vyom.athena.base.enums.RequestSourceEnum;
import com.vyom.athena.base.exception.ProcessingException;
import com.vyom.athena.base.exception.TransportException;
import com.vyom.docs.client.dto.GenerateDocumentRequestDto;
import com.vyom.docs.client.dto.GenerateDocumentResponseDto;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class DocsServiceClientImpl implements DocsServiceClient {

  private final RestTemplate restTemplate = new RestTemplate();
  private volatile RequestSourceEnum source;
  private volatile String password;
  private volatile String url;

  @Override
  public void register(RequestSourceEnum source, String password, String url) {
    this.source = source;
    this.password = password;
    this.url = url;
  }

  @Override
  public GenerateDocumentResponseDto generate(GenerateDocumentRequestDto request)
      throws TransportException, ProcessingException {
    if (url == null) {
      throw new ProcessingException("docs client is not registered");
    }
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("source", source.name());
    headers.set("password", password);
    try {
      return restTemplate.postForObject(url.replaceAll("/+$", "") + "/document/generate",
          new HttpEntity<>(request, headers), GenerateDocumentResponseDto.class);
    } catch (HttpStatusCodeException e) {
      throw new ProcessingException("docs service answered " + e.getStatusCode() + ": "
          + e.getResponseBodyAsString());
    } catch (RestClientException e) {
      throw new TransportException("docs service could not be reached", e);
    }
  }
}
