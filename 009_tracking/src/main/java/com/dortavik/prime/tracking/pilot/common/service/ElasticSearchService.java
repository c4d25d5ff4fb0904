/*
 * Declares Elasticsearch operations: searching an index with field-to-values filters and a result
 * size, purging an index and type by field against a scheduled DateTime and a retention count in
 * days, and sending a prepared BulkRequest to an index.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.search.SearchHit;
import org.joda.time.DateTime;

public interface ElasticSearchService {

  /**
   * Each field name maps to a list of Object values, and size is a boxed Integer, so null compiles
   * as an argument.
   */
  List<SearchHit> search(Map<String, List<Object>> fields, String primePilotSearchIndex,
      Object eventPayload, Integer size, String eventPayloadId);

  void purgeOldDataFromElasticSearch(String index, String type, String field,
      DateTime schedulerBatchScheduledJob, Integer dataRetentionTimeInDays);


  void sendBulkRequest(BulkRequest indexRequest, String index);
}
