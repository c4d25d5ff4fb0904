/*
 * Runs native SQL supplied by the caller and maps each returned row to the User entity.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.custom;

import com.dortavik.prime.tracking.common.model.User;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class NotificationCustomRespository {

  @Autowired
  private EntityManager entityManager;

  @Transactional
  public List<User> getUserByQuery(String sqlQuery) {
    // The SQL runs exactly as given, with no parameters bound; its columns must cover User's
    // mapped columns for addEntity to build the entities.
    SQLQuery query = ((Session) entityManager.getDelegate()).createSQLQuery(sqlQuery);
    query.addEntity(User.class);
    return query.list();
  }
}
