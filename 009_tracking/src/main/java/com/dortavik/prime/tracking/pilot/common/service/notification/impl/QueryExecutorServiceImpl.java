/*
 * Runs a caller-supplied SQL query through the custom repository to load users and turns SQL
 * grammar errors into a checked SQLSyntaxException that carries the query text and the underlying
 * SQLException. Other persistence errors are rethrown unchanged, and any remaining exception is
 * wrapped in an IllegalStateException.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.NotificationCustomRespository;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryExecutorService;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.PersistenceException;

import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QueryExecutorServiceImpl implements QueryExecutorService {

  private static final Logger log = LoggerFactory.getLogger(QueryExecutorServiceImpl.class);

  @Autowired
  NotificationCustomRespository notificationCustomRespository;

  @Override
  public List<User> getUsersByQuery(String customSqlQuery) throws SQLSyntaxException {

    // Replaced by the repository result on success; every failure path throws, so this empty list
    // is never returned on its own.
    List<User> groupUserList = new ArrayList<>();

    try {
      groupUserList = notificationCustomRespository.getUserByQuery(customSqlQuery);
    } catch (SQLGrammarException e) {
      e.printStackTrace();
      // The catch clauses are checked in order, so this most specific one must come before the
      // PersistenceException and Exception catches to be reached.
      throw new SQLSyntaxException(customSqlQuery, e.getSQLException());
    } catch (PersistenceException e) {
      // Hibernate 5.2 wraps the native query's SQLGrammarException in a PersistenceException.
      e.printStackTrace();
      // Only a grammar error as the direct cause is translated; any other persistence failure goes
      // up unchanged at the rethrow below.
      if (e.getCause() instanceof SQLGrammarException) {
        throw new SQLSyntaxException(customSqlQuery,
            ((SQLGrammarException) e.getCause()).getSQLException());
      }
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      // Wraps everything else in an unchecked exception while keeping the original as its cause.
      throw new IllegalStateException("Custom user query failed", e);
    }
    return groupUserList;

  }
}
