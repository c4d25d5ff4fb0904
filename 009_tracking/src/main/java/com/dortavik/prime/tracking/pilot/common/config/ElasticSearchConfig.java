package com.dortavik.prime.tracking.pilot.common.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.sniff.SniffOnFailureListener;
import org.elasticsearch.client.sniff.Sniffer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Configuration class for elastic search
 */
@Configuration
public class ElasticSearchConfig implements DisposableBean {

  /**
   * Split on commas without trimming, so "a, b" yields the host " b". An empty value yields a
   * single empty hostname.
   */
  @Value("${elasticsearch.hostname}")
  public String ELASTIC_SEARCH_HOSTNAME;

  @Value("${elasticsearch.port}")
  public int ELASTIC_SEARCH_PORT;

  @Autowired
  private Environment environment;

  private RestClient failureRestClient;

  private Sniffer failureSniffer;

  /**
   * restClient() creates a new builder on each call, so this client and the sniffer in
   * sniffOnFailureListener() hold separate low-level clients.
   */
  @Bean
  public RestHighLevelClient elasticsearchClient() {
    RestHighLevelClient client = new RestHighLevelClient(restClient());
    return client;
  }

  private RestClientBuilder restClient() {
    // Hostnames are comma separated; with more than two, the first three are used,
    // otherwise only the first one.
    List<HttpHost> httpHosts = new ArrayList<>();
    List<String> elasticUrls = Arrays.asList(ELASTIC_SEARCH_HOSTNAME.split(","));
    elasticUrls.forEach(url -> httpHosts.add(new HttpHost(url, 9200, "http")));
    // For "a,b,c,d" the client uses a, b and c; for "a,b" only a. All hosts use
    // ELASTIC_SEARCH_PORT.
    if (elasticUrls.size() > 2) {
      return RestClient.builder(
          new HttpHost(elasticUrls.get(0), ELASTIC_SEARCH_PORT, "http"),
          new HttpHost(elasticUrls.get(1), ELASTIC_SEARCH_PORT, "http"),
          new HttpHost(elasticUrls.get(2), ELASTIC_SEARCH_PORT, "http"));

    } else {
      return RestClient.builder(
          new HttpHost(elasticUrls.get(0), ELASTIC_SEARCH_PORT, "http"));
    }
  }

  //Refreshes the list of cluster nodes every 60 seconds.
  @Bean
  public Sniffer sniffer() {
    return Sniffer.builder(elasticsearchClient().getLowLevelClient()).setSniffIntervalMillis(60000)
        .build();
  }

  //Listener that sniffs the nodes every time a request fails.
  @Bean
  public SniffOnFailureListener sniffOnFailureListener() {
    SniffOnFailureListener sniffOnFailureListener = new SniffOnFailureListener();
    // The listener is attached before build, because the failure listener cannot be added to a
    // client that is already built. After a failure, sniffing waits 30000 ms, i.e. 30 seconds.
    failureRestClient = restClient().setFailureListener(sniffOnFailureListener).build();
    Sniffer sniffer = Sniffer.builder(failureRestClient).setSniffAfterFailureDelayMillis(30000)
        .build();
    failureSniffer = sniffer;
    // The sniffer can only be given to the listener after it is built, which closes the loop
    // between them.
    sniffOnFailureListener.setSniffer(sniffer);
    return sniffOnFailureListener;
  }

  @Override
  public void destroy() throws Exception {
    if (failureSniffer != null) {
      failureSniffer.close();
    }
    if (failureRestClient != null) {
      failureRestClient.close();
    }
  }

}
