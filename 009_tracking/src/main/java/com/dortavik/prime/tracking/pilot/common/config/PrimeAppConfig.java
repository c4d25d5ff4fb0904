/*
 * Defines the JSON mappers and HTTP clients shared across the module. There are three ObjectMapper
 * variants: a primary default, one that ignores unknown fields, and one that writes dates as
 * timestamps. The RestTemplate beans differ in timeouts and converters, and each carries an
 * interceptor built from service.name. restOperations reuses the primary mapper, so its JSON
 * handling matches the default mapper.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.dortavik.utils.interceptor.XUserAgentInterceptor;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.geo.GeoJsonModule;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.AsyncRestTemplate;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@EnableAspectJAutoProxy
@Configuration
public class PrimeAppConfig {

  /**
   * This value builds the XUserAgentInterceptor attached to every RestTemplate here. The
   * AsyncRestTemplate gets none.
   */
  @Value("${service.name}")
  private String serviceName;

  @Bean
  @Primary
  ObjectMapper objectMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JodaModule());
    mapper.registerModule(new GeoJsonModule());

    return mapper;
  }

  @Bean(name = "objectMapperWithIgnoreUnknown")
  public ObjectMapper objectMapperWithIgnoreUnknown() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JodaModule());
    mapper.registerModule(new GeoJsonModule());
    // Unknown JSON fields are skipped instead of raising an exception, so payloads with extra
    // fields still deserialize.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    return mapper;
  }

  @Bean(name = "objectMapperWithDateAsTimestamp")
  ObjectMapper objectMapperWithTimestamp() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(new JodaModule());
    mapper.registerModule(new GeoJsonModule());
    // Dates are written as numeric timestamps instead of formatted strings.
    mapper.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    return mapper;
  }

  @Bean
  public RestOperations restOperations() {
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.setInterceptors(Arrays.asList(new XUserAgentInterceptor(serviceName)));
    MappingJackson2HttpMessageConverter mappingJackson2HttpMessageConverter =
        new MappingJackson2HttpMessageConverter();
    // Calling objectMapper() inside this @Configuration class returns the @Primary singleton, not
    // a new mapper.
    mappingJackson2HttpMessageConverter.setObjectMapper(objectMapper());
    // This replaces the whole default converter list, so request and response bodies pass only
    // through this Jackson converter.
    restTemplate.setMessageConverters(Arrays.asList(mappingJackson2HttpMessageConverter));
    return restTemplate;

  }


  @Bean
  public RestTemplate restTemplate() {
    // Keeps the default converters and sets no timeouts.
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.setInterceptors(Arrays.asList(new XUserAgentInterceptor(serviceName)));
    return restTemplate;

  }

  @Bean(name = "restTemplate_with_10s_timeout")
  public RestTemplate restTemplate30SecTimeout() {
    RestTemplate rt = new RestTemplate();
    // The cast holds because a newly built RestTemplate uses a SimpleClientHttpRequestFactory by
    // default.
    SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) rt.getRequestFactory();
    // The bean name refers to the 10 s connect timeout. Reads may take up to 30 * 1000 = 30000 ms.
    rf.setReadTimeout(30 * 1000);
    rf.setConnectTimeout(10 * 1000);
    rt.setInterceptors(Collections.singletonList(new XUserAgentInterceptor(serviceName)));
    return rt;
  }

  @Bean(name = "restTemplate_with_10s_connection_read_timeout")
  public RestTemplate restTemplate10SecTimeout() {
    RestTemplate rt = new RestTemplate();
    SimpleClientHttpRequestFactory rf = (SimpleClientHttpRequestFactory) rt.getRequestFactory();
    // Both timeouts are 10000 ms; a connect or read that takes longer fails the call with an
    // exception.
    rf.setReadTimeout(10 * 1000);
    rf.setConnectTimeout(10 * 1000);
    rt.setInterceptors(Collections.singletonList(new XUserAgentInterceptor(serviceName)));
    return rt;
  }

  @Bean
  AsyncRestTemplate asyncRestTemplate() {
    // Plain AsyncRestTemplate with no interceptor, converters or timeouts set here.
    return new AsyncRestTemplate();
  }
}
