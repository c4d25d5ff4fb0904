/*
 * Hooks a listener bean into Hibernate once the entity manager factory is built, so it runs after
 * every entity insert, update and delete. All three fields use the same qualifier, so one bean
 * implementing the three listener interfaces is registered once per event type.
 */
package com.dortavik.prime.billing.config;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HibernateListenerConfig {

  @PersistenceUnit(unitName = "entityManagerFactory")
  private EntityManagerFactory entityManagerFactory;

  @Autowired
  @Qualifier("entityUpdateEventListener")
  private PostUpdateEventListener entityUpdateEventListener;

  @Autowired
  @Qualifier("entityUpdateEventListener")
  private PostInsertEventListener entityInsertEventListener;

  @Autowired
  @Qualifier("entityUpdateEventListener")
  private PostDeleteEventListener entityDeleteEventListener;

  @PostConstruct
  protected void init() {
    // Unwrapping reaches the session factory's service registry, where the event listener groups
    // are kept.
    SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
    EventListenerRegistry registry = sessionFactory.getServiceRegistry()
        .getService(EventListenerRegistry.class);
    // appendListeners places the listener after any listeners already in the group.
    registry.getEventListenerGroup(EventType.POST_UPDATE).appendListeners(entityUpdateEventListener);
    registry.getEventListenerGroup(EventType.POST_INSERT).appendListeners(entityInsertEventListener);
    registry.getEventListenerGroup(EventType.POST_DELETE).appendListeners(entityDeleteEventListener);
  }

}
