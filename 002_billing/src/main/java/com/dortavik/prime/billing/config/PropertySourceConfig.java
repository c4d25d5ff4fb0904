/*
 * Registers the properties placeholder configurer for whichever of the test, local, dev, staging
 * or production profiles is active, with each nested class passing its profile name to the shared
 * builder. That builder loads every .properties file from the directory named by the
 * external.property.resource system property, then every classpath properties file under the
 * profile's folder. The bean methods are static so the configurer exists before other beans'
 * placeholders are resolved.
 */
package com.dortavik.prime.billing.config;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

@Configuration
public class PropertySourceConfig {

  private static final String externalPropResource = "external.property.resource";

  @Profile("test")
  private static class TestConfig extends AbstractConfig {
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws IOException {
      return propertySourcesPlaceholderConfigurer("test");
    }
  }

  @Profile("local")
  private static class LocalConfig extends AbstractConfig {
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws IOException {
      return propertySourcesPlaceholderConfigurer("local");
    }
  }

  @Profile("dev")
  private static class DevConfig extends AbstractConfig {
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws IOException {
      return propertySourcesPlaceholderConfigurer("dev");
    }
  }

  @Profile("staging")
  private static class StagingConfig extends AbstractConfig {
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws IOException {
      return propertySourcesPlaceholderConfigurer("staging");
    }
  }

  @Profile("production")
  private static class ProductionConfig extends AbstractConfig {
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() throws IOException {
      return propertySourcesPlaceholderConfigurer("production");
    }
  }

  private static abstract class AbstractConfig {
    static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(String profile) {
      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      // Read from the JVM's system properties through the runtime bean. If the property is absent,
      // the value is null and the pattern becomes "file:null*.properties".
      String externalPropResourceDir = runtimeMxBean.getSystemProperties().get(externalPropResource);
      String extPropResourcePath = getExternalPropResourceFilePath(externalPropResourceDir);

      PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
      ResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver();

      List<Resource> resources = new ArrayList<>();
      try {
        // External files come first and profile files after. With setLocations, a key in a later
        // resource overrides the same key in an earlier one, so a classpath profile value wins
        // over an external one.
        resources.addAll(Arrays.asList(patternResolver.getResources(extPropResourcePath)));
        resources.addAll(Arrays.asList(patternResolver
            .getResources(String.format(getInternalPropResourceFilePath(), profile))));
      } catch (IOException ignored) {
      }

      // If resolving a pattern threw, only the resources gathered before it are set. Missing files
      // are skipped because of the next line rather than failing startup.
      configurer.setLocations(resources.toArray(new Resource[resources.size()]));
      configurer.setIgnoreResourceNotFound(true);
      return configurer;
    }

    private static String getExternalPropResourceFilePath(String dir) {
      return "file:" + dir + "*.properties";
    }

    private static String getInternalPropResourceFilePath() {
      return "classpath*:%s/*.properties";
    }
  }
}
