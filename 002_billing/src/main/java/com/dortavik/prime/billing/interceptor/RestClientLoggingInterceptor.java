/*
 * Logs the target URI of each outgoing RestTemplate call at info level, then passes the request
 * and body unchanged to the next execution step and returns its response.
 */
package com.dortavik.prime.billing.interceptor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class RestClientLoggingInterceptor implements ClientHttpRequestInterceptor {

	private static final Logger log = LoggerFactory.getLogger(RestClientLoggingInterceptor.class);

	@Override
	public ClientHttpResponse intercept(final HttpRequest request, final byte[] body, final ClientHttpRequestExecution execution) throws IOException {
		log.info("Executing Http - {}", request.getURI());
		// Without this call the request would never be sent.
		return execution.execute(request, body);
	}

}
