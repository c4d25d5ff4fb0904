package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Declares turning a LogicNode condition tree into SQL strings, both for user groups and for event
 * users. It does so through conditionToSql, which uses a keyword-to-field mapping, and
 * generateSql, which assembles the final statement.
 */
public interface QueryGeneratorService {

    String getUserGroupQuery(LogicNode logicNode) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException;

    String getEventUserQuery(LogicNode logicNode) throws UnknownOperatorException, UnknownKeywordException, SQLSyntaxException;

    /**
     * Maps keywords through groupKeywordFieldMapping. Unknown keywords or operators are reported
     * as exceptions.
     */
    String conditionToSql(LogicNode logicNode, HashMap<String, String> groupKeywordFieldMapping) throws UnknownOperatorException, UnknownKeywordException;

    /**
     * Builds the statement from a select clause, sets of table and field names, and a where
     * clause, and may throw SQLSyntaxException.
     */
    String generateSql(String selectClause, HashSet<String> tables, HashSet<String> fields, String whereClause) throws SQLSyntaxException;
}
