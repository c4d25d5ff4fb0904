package com.dortavik.prime.billing.config;

import com.dortavik.prime.billing.interceptor.AuthenticationInterceptor;
import com.dortavik.prime.billing.interceptor.RequestContextInterceptor;
import com.dortavik.prime.billing.interceptor.RestClientLoggingInterceptor;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.util.Pair;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web setup the finance library was to bring: every request outside the unauthenticated paths
 * (oauth2.unauthenticated.paths, the ones the resource server lets through, and Boot's /error)
 * first gets its business context from the Business header, then its user context from the
 * OAuth2 sign-in. RequestContextListener (a ServletRequestListener bean, registered by Boot)
 * clears the context when the request ends. Also the RestTemplate of the plain REST calls, which
 * logs each call, and the JSON form of Spring Data's Pair that request bodies use (the merge
 * pairs {"first": forward id, "second": return id}), which Jackson can't build by itself.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

  @Value("${oauth2.unauthenticated.paths}")
  private String[] unauthenticatedPaths;

  @Autowired
  private RequestContextInterceptor requestContextInterceptor;

  @Autowired
  private AuthenticationInterceptor authenticationInterceptor;

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(requestContextInterceptor)
        .excludePathPatterns(unauthenticatedPaths).excludePathPatterns("/error");
    registry.addInterceptor(authenticationInterceptor)
        .excludePathPatterns(unauthenticatedPaths).excludePathPatterns("/error");
  }

  @Bean
  public RestTemplate restTemplate(RestClientLoggingInterceptor restClientLoggingInterceptor) {
    RestTemplate restTemplate = new RestTemplate();
    restTemplate.setInterceptors(Collections.singletonList(restClientLoggingInterceptor));
    return restTemplate;
  }

  @Override
  public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    for (HttpMessageConverter<?> converter : converters) {
      if (converter instanceof MappingJackson2HttpMessageConverter) {
        ((MappingJackson2HttpMessageConverter) converter).getObjectMapper()
            .registerModule(new SimpleModule("pair").addDeserializer(Pair.class, new PairDeserializer(null)));
      }
    }
  }

  /** Reads {"first": .., "second": ..} into a Pair of the declared element types. */
  private static class PairDeserializer extends JsonDeserializer<Pair> implements ContextualDeserializer {

    private final JavaType type;

    PairDeserializer(JavaType type) {
      this.type = type;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext context, BeanProperty property) {
      return new PairDeserializer(context.getContextualType());
    }

    @Override
    public Pair deserialize(JsonParser parser, DeserializationContext context) throws IOException {
      JsonNode node = parser.getCodec().readTree(parser);
      return Pair.of(convert(parser, node.get("first"), 0), convert(parser, node.get("second"), 1));
    }

    private Object convert(JsonParser parser, JsonNode value, int index) throws IOException {
      JavaType elementType = type == null ? null : type.containedType(index);
      return elementType == null ? value : parser.getCodec().readValue(
          parser.getCodec().treeAsTokens(value), elementType);
    }
  }
}
