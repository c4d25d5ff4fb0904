/*
 * Base class for audited JPA entities that fills in the creation and update audit columns through
 * lifecycle callbacks. On first persist, onCreate stamps both timestamps with one instant,
 * defaults isActive to true and takes the session user's email as creator and updater. On each
 * later update, onUpdate refreshes the update timestamp and the updater. Subclasses inherit the
 * mapped columns and the callbacks, so timestamps set by hand before persist are overwritten.
 */
package com.dortavik.prime.dataportal.common.hibernate;

import com.dortavik.prime.dataportal.common.util.SessionUserUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MappedSuperclass
@Audited
public abstract class AbstractEntity implements Serializable {

  private static final Logger log = LoggerFactory
      .getLogger(AbstractEntity.class);
  private static final long serialVersionUID = -3649285369162252355L;

  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  /**
   * Excluded from optimistic locking, so a change to only this stamp does not by itself bump the
   * entity version.
   */
  @OptimisticLock(excluded = true)
  @Column(nullable = false, name = "last_updated_timestamp")
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected String createdBy;

  @OptimisticLock(excluded = true)
  @Column(name = "last_updated_by")
  protected String lastUpdatedBy;

  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  @PrePersist
  protected void onCreate() {
    // Both stamps share one instant, so a new row's created and updated times are equal.
    createdTimestamp = lastUpdatedTimestamp = DateTime.now();
    isActive = null == isActive ? true : isActive.booleanValue();

    // An explicitly set creator is kept and lastUpdatedBy is then left untouched. With no session
    // user, both fields stay as they were.
    if (createdBy == null && null != SessionUserUtil.getSessionUserEmail()) {
      createdBy = SessionUserUtil.getSessionUserEmail();
      lastUpdatedBy = createdBy;
    }
  }

  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
    // Without a session user, the previous updater stays in place while the timestamp still
    // advances.
    if ( null != SessionUserUtil.getSessionUserEmail()) {
      lastUpdatedBy = SessionUserUtil.getSessionUserEmail();
    }
  }

  public DateTime getCreatedTimestamp() {
    return createdTimestamp;
  }

  public DateTime getLastUpdatedTimestamp() {
    return lastUpdatedTimestamp;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public String getLastUpdatedBy() {
    return lastUpdatedBy;
  }

  public Boolean getIsActive() {
    return isActive;
  }

  public void setCreatedTimestamp(DateTime createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public void setLastUpdatedTimestamp(DateTime lastUpdatedTimestamp) {
    this.lastUpdatedTimestamp = lastUpdatedTimestamp;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public void setLastUpdatedBy(String lastUpdatedBy) {
    this.lastUpdatedBy = lastUpdatedBy;
  }

  public void setIsActive(Boolean isActive) {
    this.isActive = isActive;
  }

}
