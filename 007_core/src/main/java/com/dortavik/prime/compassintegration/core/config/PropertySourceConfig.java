/*
 * Builds the placeholder configurer that resolves ${...} values. It reads the active profiles from
 * a system property, defaulting to local, and loads every classpath application.properties plus
 * each .properties file under a folder named after each profile.
 */
package com.dortavik.prime.compassintegration.core.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.Ordered;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StringUtils;

@Configuration
public class PropertySourceConfig {
    @Bean
    static PropertySourcesPlaceholderConfigurer propertyConfigInCompassIntegration() throws IOException {
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        PathMatchingResourcePatternResolver resolver =
                new PathMatchingResourcePatternResolver();
        // Only the JVM system property is read, not environment variables; a null or empty value
        // falls back to local.
        String profilesString = System.getProperty("spring.profiles.active");
        if (StringUtils.isEmpty(profilesString)) {
            profilesString = "local";
        }
        // Entries are used exactly as written, so any spaces around the commas become part of the
        // folder name.
        final String[] profiles = profilesString.split(",");
        List<Resource> externalizedResourcesList = new ArrayList<>();
        for (String profile : profiles) {
            final Resource[] resources =
                    resolver.getResources(String.format("classpath*:%s/*.properties", profile));
            final Resource[] applicationResources =
                    resolver.getResources(String.format("classpath*:%s", "application.properties"));
            externalizedResourcesList.addAll(Arrays.asList(resources));
            // application.properties is placed ahead of all profile files, and later files
            // override earlier ones. For "dev,qa" the order is application, application, dev files,
            // qa files, so profile files win any shared key.
            externalizedResourcesList.addAll(0, Arrays.asList(applicationResources));

        }
        final Resource[] allResources =
                externalizedResourcesList.toArray(new Resource[externalizedResourcesList.size()]);
        configurer.setLocations(allResources);
        // HIGHEST_PRECEDENCE makes this configurer run ahead of other ordered placeholder
        // configurers.
        configurer.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return configurer;
    }
}
