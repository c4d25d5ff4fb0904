/*
 * Registers the placeholder resolver that every @Value in these configurations depends on. It
 * loads property files from /etc/prime and from a profile folder on the classpath.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

@Configuration
public class PropertySourceConfig {

  @Bean
  static PropertySourcesPlaceholderConfigurer configurer() throws IOException {
    PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

    String profile = System.getProperty("spring.profiles.active");
    profile = null == profile ? "local" : profile;

    Resource[] resources = ((ResourcePatternResolver) resolver)
        .getResources(String.format("classpath*:%s/*.primepanel.properties", profile));

    List<Resource> externalizedResourcesList = new ArrayList<>();

    Resource[] resources2 = ((ResourcePatternResolver) resolver).getResources("file:/etc/prime/*.properties");

    // Files under /etc/prime are added first and classpath files second. The configurer loads
    // locations in order, so a key in a classpath file overrides the same key from /etc/prime.
    externalizedResourcesList.addAll(Arrays.asList(resources2));

    externalizedResourcesList.addAll(Arrays.asList(resources));

    Resource[] allResources = externalizedResourcesList
        .toArray(new Resource[externalizedResourcesList.size()]);

    configurer.setLocations(allResources);

    // The lowest order value gives this configurer the highest precedence among ordered
    // post-processors.
    configurer.setOrder(Integer.MIN_VALUE);
    return configurer;
  }

}
