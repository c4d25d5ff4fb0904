/*
 * Sends an audit record to Kafka whenever Hibernate inserts, updates or deletes an entity whose
 * class carries @Auditable. Each callback copies the persister's property names and the relevant
 * state arrays into an AuditLogRequestDTO. It adds the entity id, the current user, the entity's
 * updated timestamp and, for owner-wise entities, the owner asset id. It then serialises the DTO
 * to JSON and sends it to the AUDIT_LOG topic. Updates that touch only the timestamp and version
 * properties are not audited.
 */
package com.dortavik.prime.billing.hibernatelistener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.cms.dtos.AuditLogRequestDTO;
import com.dortavik.finance.context.UserContext;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service("entityUpdateEventListener")
public class EntityUpdateEventListener
    implements PostUpdateEventListener, PostDeleteEventListener, PostInsertEventListener {

  private static final Logger log = LoggerFactory.getLogger(EntityUpdateEventListener.class);

  /**
   * Property names whose change alone does not warrant an audit entry; see
   * skipAuditForRedundantUpdates.
   */
  private static final String UPDATED_TIMESTAMP = "updatedTimestamp";
  private static final String VERSION = "recordVersionNumber";

  private final KafkaTemplate kafkaTemplate;

  private final ObjectMapper objectMapper;

  @Autowired
  public EntityUpdateEventListener(
      KafkaTemplate kafkaTemplate,
      ObjectMapper objectMapper
  ) {
    this.kafkaTemplate = kafkaTemplate;
    this.objectMapper = objectMapper;
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {
      Object[] oldState = event.getOldState();
      Object[] state = event.getState();
      // Dirty properties are indices into the state arrays and propertyNames, so the datatype
      // array is filled in the same order as dirtyProps.
      int dirtyProps[] = event.getDirtyProperties();
      String dirtyPropDatatypes[] = new String[dirtyProps.length];
      int dirtyPropItr = 0;

      final String[] propertyNames = event.getPersister().getPropertyNames();
      if (skipAuditForRedundantUpdates(propertyNames, dirtyProps)) {
        return;
      }

      // Records the runtime class name of each new value, or an empty string when the new value is
      // null; a BigDecimal value, for example, yields java.math.BigDecimal.
      for (int dirtyPropIndex : dirtyProps) {
        dirtyPropDatatypes[dirtyPropItr++] = (state[dirtyPropIndex] != null
            && state[dirtyPropIndex].getClass() != null)
            ? state[dirtyPropIndex].getClass().getName() : "";
      }

      Class clazz = event.getEntity().getClass();
      // Every @Auditable entity is assumed to extend BaseAuditableEntity; otherwise this cast
      // throws.
      BaseAuditableEntity auditableEntity = (BaseAuditableEntity) event.getEntity();
      // Set this as username of logged in user

      String createdBy = UserContext.current().getUsername();
      // createdAt is the entity's updatedTimestamp in epoch milliseconds; switching the zone to
      // UTC does not change the instant.
      AuditLogRequestDTO auditLogRequestDTO =
          AuditLogRequestDTO.builder()
              .appId("PRIME_BILLING")
              .assetClass(clazz.toString())
              .assetId(String.valueOf(auditableEntity.getId()))
              .assetDirtyProperties(dirtyProps)
              .assetDirtyPropertyDatatypes(dirtyPropDatatypes)
              .assetNewState(state)
              .assetOldState(oldState)
              .assetPropertyNames(propertyNames)
              .createdAt(auditableEntity.getUpdatedTimestamp().withZone(DateTimeZone.UTC)
                  .getMillis())
              .createdBy(createdBy)
              .build();

      if (event.getEntity() instanceof OwnerWiseAuditableEntity) {
        OwnerWiseAuditableEntity ownerWiseAuditableEntity = (OwnerWiseAuditableEntity) event
            .getEntity();
        auditLogRequestDTO.setOwnerAssetId(ownerWiseAuditableEntity.getOwnerAssetId());
      }

      sendLog(auditLogRequestDTO);
    }
    // Logged for every update event, audited or not, but not when a redundant update returned
    // early.
    log.info("Audit request completed.");
  }

  /**
   * Counts dirty properties named updatedTimestamp or recordVersionNumber and returns true once
   * that count equals the number of dirty properties. For dirty names [updatedTimestamp,
   * recordVersionNumber] the count reaches 2 of 2 on the second pass and the update is skipped;
   * with [updatedTimestamp, amount] it stays at 1 of 2. An empty dirty list never enters the loop
   * and returns false, so such an update is still audited.
   */
  private boolean skipAuditForRedundantUpdates(String[] propertyNames, int[] dirtyProps) {
    // Skips the update log when only updatedTimestamp and VERSION are dirty
    int redundantFields = 0;
    for (int i = 0; i < dirtyProps.length; i++) {
      if (propertyNames[dirtyProps[i]].equals(UPDATED_TIMESTAMP) || propertyNames[dirtyProps[i]]
          .equals(VERSION)) {
        redundantFields++;
      }
      if (dirtyProps.length - redundantFields == 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onPostDelete(PostDeleteEvent event) {
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {

      // Deletes carry only the removed state; no dirty properties or new state are sent.
      Object[] deletedState = event.getDeletedState();
      final String[] propertyNames = event.getPersister().getPropertyNames();

      Class clazz = event.getEntity().getClass();
      BaseAuditableEntity auditableEntity = (BaseAuditableEntity) event.getEntity();
      // Set this as username of logged in user
      String createdBy = UserContext.current().getUsername();
      AuditLogRequestDTO auditLogRequestDTO =
          AuditLogRequestDTO.builder()
              .appId("PRIME_BILLING")
              .assetClass(clazz.toString())
              .assetId(String.valueOf(auditableEntity.getId()))
              .assetOldState(deletedState)
              .assetPropertyNames(propertyNames)
              .createdAt(auditableEntity.getUpdatedTimestamp().withZone(DateTimeZone.UTC)
                  .getMillis())
              .createdBy(createdBy)
              .build();

      if (event.getEntity() instanceof OwnerWiseAuditableEntity) {
        OwnerWiseAuditableEntity ownerWiseAuditableEntity = (OwnerWiseAuditableEntity) event
            .getEntity();
        auditLogRequestDTO.setOwnerAssetId(ownerWiseAuditableEntity.getOwnerAssetId());
      }

      sendLog(auditLogRequestDTO);
    }
    log.info("Audit request completed.");
  }

  @Override
  public void onPostInsert(PostInsertEvent event) {
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {

      Object[] newState = event.getState();
      final String[] propertyNames = event.getPersister().getPropertyNames();
      String dirtyPropDatatypes[] = new String[propertyNames.length];

      Class clazz = event.getEntity().getClass();
      // An insert treats every property as dirty, so dirtyProps is simply 0 to n-1. Each index
      // gets the class name of its new value, or an empty string for null.
      int dirtyProps[] = new int[propertyNames.length];
      for (int i = 0; i < dirtyProps.length; i++) {
        dirtyProps[i] = i;
        dirtyPropDatatypes[i] = (newState[i] != null && newState[i].getClass() != null)
            ? newState[i].getClass().getName()
            : "";
      }
      BaseAuditableEntity baseAuditableEntity = (BaseAuditableEntity) event.getEntity();
      // Set this as username of logged in user
      String createdBy = UserContext.current().getUsername();
      AuditLogRequestDTO auditLogRequestDTO =
          AuditLogRequestDTO.builder()
              .appId("PRIME_BILLING")
              .assetClass(clazz.toString())
              .assetId(String.valueOf(baseAuditableEntity.getId()))
              .assetNewState(newState)
              .assetDirtyProperties(dirtyProps)
              .assetDirtyPropertyDatatypes(dirtyPropDatatypes)
              .assetPropertyNames(propertyNames)
              .createdAt(baseAuditableEntity.getUpdatedTimestamp().withZone(DateTimeZone.UTC)
                  .getMillis())
              .createdBy(createdBy)
              .build();

      if (event.getEntity() instanceof OwnerWiseAuditableEntity) {
        OwnerWiseAuditableEntity ownerWiseAuditableEntity = (OwnerWiseAuditableEntity) event
            .getEntity();
        auditLogRequestDTO.setOwnerAssetId(ownerWiseAuditableEntity.getOwnerAssetId());
      }

      sendLog(auditLogRequestDTO);
    }
  }

  /**
   * Returning false registers no after-transaction hooks, so the callbacks above run when
   * Hibernate executes the statement rather than after commit.
   */
  @Override
  public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
    return false;
  }

  /**
   * Any exception thrown while serialising or sending is logged and swallowed, so a failed audit
   * never interrupts the database operation; the record is sent without a key.
   */
  private void sendLog(
      AuditLogRequestDTO auditLogRequestDTO
  ) {
    try {
      String auditLog = objectMapper.writeValueAsString(auditLogRequestDTO);
      log.debug("Pushing auditlog to Kafka : {}", auditLog);
      kafkaTemplate.send("AUDIT_LOG", auditLog);
    } catch (Exception e) {
      log.error("Exception while pushing audit log for client", e);
    }
  }
}
