/*
 * Mapped superclass that gives every subclass entity audit columns for creation and update times,
 * creating and updating user, and an active flag. JPA lifecycle callbacks fill these just before
 * insert and update, so callers never set the timestamps themselves. Both callbacks ask
 * getSessionUserId for the acting user. It reads the Spring Security principal first and falls
 * back to CommonUserContext, so user columns stay null when neither is available.
 */
package com.dortavik.prime.tracking.pilot.common.hibernate;

import com.dortavik.prime.tracking.pilot.common.config.ApplicationContextAwareConfig;
import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * All entities should have at least following columns:
 * Id, <br/>
 * createdTimeStamp, <br/>
 * lastUpdatedTimeStamp, <br/>
 * lastUpdatedBy, <br/>
 * isActive <br/>
 * <p>
 * The first is table specific and needed in the concrete entity. Other
 * attributes are captured in
 * AbstractEntity (this entity)
 */
@MappedSuperclass
@Audited
@Slf4j
@Getter
@Setter
public abstract class AbstractEntity implements Serializable {

  /**
   * Keeps the serialized form of subclasses stable across builds, since entities are Serializable.
   */
  private static final long serialVersionUID = -3649285369162252355L;

  @Column(nullable = false, name = "created_timestamp")
  protected DateTime createdTimestamp;

  /**
   * Excluded from optimistic locking, so a change limited to this field does not bump the entity
   * version.
   */
  @Column(nullable = false, name = "last_updated_timestamp")
  @OptimisticLock(excluded = true)
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected Long createdBy;

  @Column(name = "last_updated_by")
  @OptimisticLock(excluded = true)
  protected Long lastUpdatedBy;

  @Column(nullable = false, name = "is_active")
  protected Boolean isActive;

  @PrePersist
  protected void onCreate() {
    this.createdTimestamp = DateTime.now();
    this.lastUpdatedTimestamp = this.createdTimestamp;
    // Defaults to true only when unset: null gives true, true stays true, and an explicit false is
    // kept.
    this.isActive = (null == this.isActive) || this.isActive;
    // An explicitly set createdBy is left alone, and then lastUpdatedBy is not filled either; with
    // no session user both stay null.
    if (null == this.createdBy && null != this.getSessionUserId()) {
      this.createdBy = this.getSessionUserId();
      this.lastUpdatedBy = this.createdBy;
    }
  }

  @PreUpdate
  protected void onUpdate() {
    this.lastUpdatedTimestamp = DateTime.now();
    // Without a known user, lastUpdatedBy keeps its previous value rather than being cleared.
    if (null != this.getSessionUserId()) {
      this.lastUpdatedBy = this.getSessionUserId();
    }
  }

  public Long getSessionUserId() {
    String username = null;
    if (SecurityContextHolder.getContext() != null
        && SecurityContextHolder.getContext().getAuthentication() != null) {
      try {
        // A principal that is not a String throws ClassCastException here; it is logged and
        // username stays null, so the CommonUserContext fallback is tried.
        username = (String) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
      } catch (Exception e) {
        log.warn("Couldn't get user name from the session.", e);
      }
    }
    if (username != null) {
      // Once a username is found its lookup result is returned as is, even if null, without
      // consulting CommonUserContext.
      return ApplicationContextAwareConfig.getUserId(username);
    }
    else if(null!=CommonUserContext.current()) {
      return CommonUserContext.current().getUserId();
    }
    return null;
  }

}
