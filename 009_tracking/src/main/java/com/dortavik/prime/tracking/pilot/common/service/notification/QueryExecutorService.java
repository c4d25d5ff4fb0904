/*
 * Declares running a query string and getting back the matching users, or a SQLSyntaxException.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;

import java.util.List;

public interface QueryExecutorService {

    List<User> getUsersByQuery(String query) throws SQLSyntaxException;
}
