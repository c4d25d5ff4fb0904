/*
 * Runs Elasticsearch queries and deletions through the injected RestHighLevelClient. search turns
 * a map of fields to allowed values, plus an optional full-text pair, into one bool query.
 * getSearchResponse sets the size and index for that query and returns null on an I/O failure.
 * purgeOldDataFromElasticSearch finds documents older than a cut-off and hands their ids to
 * sendBulkRequest, which submits the deletes asynchronously and only logs the outcome.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.service.ElasticSearchService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class ElasticSearchServiceImpl implements ElasticSearchService {

  @Value("${es.service.endpoint}")
  String esServiceEndpoint;

  @Autowired
  RestTemplate restTemplate;

  @Autowired
  private RestHighLevelClient elasticsearchClient;

  @Override
  public List<SearchHit> search(Map<String, List<Object>> fieldValueMap, String likeField,
      Object likeValue, Integer size, String index) {

    // A null map is replaced so putVersion and the loop have a map to use; with no entries and no
    // like pair, the bool query has no clauses and matches every document.
    if (null == fieldValueMap) {
      fieldValueMap = new HashMap<>();
    }
    // putVersion writes into the map it is given, so a caller's map still holds the added version
    // key after this returns.
    putVersion(index, fieldValueMap);
    BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
    for (Map.Entry<String, List<Object>> entry : fieldValueMap.entrySet()) {
      Collection<Object> objects = entry.getValue();
      // Each field becomes a must terms clause: a hit must match every field, and within one field
      // any listed value, so {status:[A,B]} needs status A or B.
      boolQuery.must(QueryBuilders.termsQuery(entry.getKey(), objects));
    }
    if (null != likeField && null != likeValue) {
      boolQuery.must(QueryBuilders.matchQuery(likeField, likeValue));
    }
    SearchResponse response = getSearchResponse(index, boolQuery, size, null);
    // A null response means the search threw an IOException, which was already logged; callers get
    // an empty list instead of an error.
    if (null != response) {
      return Arrays.asList(response.getHits().getHits());
    } else {
      return Collections.emptyList();
    }
  }

  // Versioned master indices only match documents of the current version
  private void putVersion(String index, Map<String, List<Object>> fieldValueMap) {
    // Either index gets version 1, replacing any version values the caller supplied.
    if ("vehicle_master_new".equals(index)) {
      fieldValueMap.put("version", Collections.singletonList(1));
    }
    if ("vehicle_type_master".equals(index)) {
      fieldValueMap.put("version", Collections.singletonList(1));
    }
  }

  private SearchResponse getSearchResponse(
      String index, QueryBuilder queryBuilder, Integer size, String sortByField) {

    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
    searchSourceBuilder.query(queryBuilder);
    if (null != size) {
      searchSourceBuilder.size(size);
    } else {
      size = 8000;
      searchSourceBuilder.size(size);
    }
    if (sortByField != null) {
      searchSourceBuilder.sort(sortByField, SortOrder.DESC);
    }

    SearchRequest searchRequest =
        null != index ? new SearchRequest(index) : new SearchRequest();
    searchRequest.source(searchSourceBuilder);

    try {
      return elasticsearchClient.search(searchRequest);
    } catch (IOException e) {
      log.error("Exception occurred while getting search response", e);
      return null;
    }
  }

  @Override
  public void purgeOldDataFromElasticSearch(
      String index,
      String document,
      String dateField,
      DateTime purgeBefore,
      Integer maxDeletionSize) {

    SearchRequest searchRequest = new SearchRequest(index);
    SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

    // maxDeletionSize caps how many ids one call deletes; older documents beyond it wait for a
    // later call. The range is strict, so a document dated exactly purgeBefore is kept.
    searchSourceBuilder
        .size(maxDeletionSize)
        .query(QueryBuilders.rangeQuery(dateField).lt(purgeBefore))
        .fetchSource(new String[] {}, new String[] {});
    searchRequest.source(searchSourceBuilder);

    BulkRequest bulkRequest = new BulkRequest();
    try {
      SearchResponse response = elasticsearchClient.search(searchRequest);
      SearchHits searchHits = response.getHits();
      if (searchHits.getTotalHits() == 0) {
        return;
      }

      for (SearchHit searchHit : searchHits) {
        String documentId = searchHit.getId();
        bulkRequest.add(new DeleteRequest(index, document, documentId));
      }
    } catch (Exception e) {
      log.error("Error while fetching old data for {}", index, e);
      return;
    }
    // The bulk runs asynchronously, so this method returns before anything is deleted and never
    // learns whether deletion succeeded.
    sendBulkRequest(bulkRequest, "deletion of old data of " + index);
  }

  @Override
  public void sendBulkRequest(BulkRequest bulkRequest, String logMarker) {
    ActionListener<BulkResponse> listener =
        new ActionListener<BulkResponse>() {
          @Override
          public void onResponse(BulkResponse bulkResponse) {
            log.info("Bulk request success for {}", logMarker);
          }

          @Override
          public void onFailure(Exception e) {
            log.error("Bulk request failed for {}", logMarker);
          }
        };
    // bulkAsync returns at once; the listener runs later and only logs under logMarker.
    elasticsearchClient.bulkAsync(bulkRequest, listener);
  }
}
