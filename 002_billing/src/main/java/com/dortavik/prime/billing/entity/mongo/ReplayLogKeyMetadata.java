/*
 * Mongo document in replay_log_key_metadata that records a key, a stack trace, a creation time in
 * epoch millis, a timestamp that defaults to Long.MIN_VALUE, and a skip_rest_all flag.
 * ReplayLogKeyMetadataDaoImpl.resetChainBreak clears that flag in bulk.
 */
package com.dortavik.prime.billing.entity.mongo;

import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "replay_log_key_metadata")
public class ReplayLogKeyMetadata {

  @Field("id")
  @Id
  private String id;

  /**
   * Creates new instance
   */
  public ReplayLogKeyMetadata(String key, String stackTrace) {
    super();
    this.key = key;
    // created is taken from the clock when the object is built, not when it is saved, and
    // setCreated can overwrite it.
    this.created = DateTime.now().getMillis();
    this.stackTrace = stackTrace;
  }

  /**
   * Long.MIN_VALUE is below every real millisecond timestamp, so an unset value compares as
   * earlier than any other.
   */
  @Field("timestamp_of_mrs")
  private Long timestampOfMRS = Long.MIN_VALUE;

  @Field("key")
  private String key;

  /**
   * Starts false. The DAO reset matches only true values and sets them back to false.
   */
  @Field("skip_rest_all")
  private Boolean skipRestAll = Boolean.FALSE;

  @Field("stack_trace")
  private String stackTrace;

  @Field("created")
  private Long created;


  public String getStackTrace() {
    return stackTrace;
  }

  public void setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Long getTimestampOfMRS() {
    return timestampOfMRS;
  }

  public void setTimestampOfMRS(Long timestampOfMRS) {
    this.timestampOfMRS = timestampOfMRS;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Boolean getSkipRestAll() {
    return skipRestAll;
  }

  public void setSkipRestAll(Boolean skipRestAll) {
    this.skipRestAll = skipRestAll;
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }
}
