package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownKeywordException;
import com.dortavik.prime.tracking.pilot.common.exception.notification.UnknownOperatorException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEventsKeywordMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroupKeywordMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationKeywordMapping;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventKeywordMappingService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupKeywordMappingService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryExecutorService;
import com.dortavik.prime.tracking.pilot.common.service.notification.QueryGeneratorService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Generate sql query based on the keywords
 */
@Service
public class QueryGeneratorServiceImpl implements QueryGeneratorService {

  private static final Logger log = LoggerFactory.getLogger(QueryGeneratorServiceImpl.class);

  @Autowired
  NotificationGroupKeywordMappingService notificationGroupKeywordMappingService;

  @Autowired
  NotificationEventKeywordMappingService notificationEventKeywordMappingService;

  @Autowired
  QueryExecutorService queryExecutorService;

  /**
   * Static final Map of logical operators allowed in the condition tree
   */
  private static final Map<String, String> SQL_LOGICAL_OPERATORS = createLogicalOperatorMap();

  /**
   * Create Map of allowed logical operators
   *
   * @return Map of allowed logical operators
   */
  private static Map<String, String> createLogicalOperatorMap() {
    Map<String, String> operators = new HashMap<>();

    operators.put("$and", "AND");
    operators.put("$or", "OR");
    operators.put("$not", "NOT");
    operators.put("$eq", "=");
    operators.put("$gt", ">");
    operators.put("$gte", ">=");
    operators.put("$lt", "<");
    operators.put("$lte", "<=");
    operators.put("$in", "IN");
    operators.put("$nin", "NOT IN");

    return operators;
  }

  public boolean isAllowedLogicalOperator(String operator) {
    return SQL_LOGICAL_OPERATORS.containsKey(operator);
  }

  public String logicalOperatorToSqlString(String logicalOperator) {
    return SQL_LOGICAL_OPERATORS.get(logicalOperator);
  }

  /**
   * get Generic Group Query
   * @param logicTree - tree of conditions
   * @param genericMap - generic keyword mapping
   * @param keywordMap - generic keyword field map
   * @return - return sql query to fetch users
   * @throws UnknownOperatorException - Exception
   * @throws UnknownKeywordException - Exception
   */
  private <T extends NotificationKeywordMapping> String getTypeGroupQuery(LogicNode logicTree,
      HashMap<String, T> genericMap, HashMap<String, String> keywordMap) throws UnknownOperatorException,
      UnknownKeywordException {
    //Construct sql condition from logicNode
    String outputSql = conditionToSql(logicTree, keywordMap);
    //Extract keywords from logicNode
    HashSet<String> distinctKeywords = getDistinctKeywords(logicTree);

    //Get the table sets and join conditions
    HashSet<String> distinctTables = new HashSet<>();
    HashSet<String> distinctJoinConditions = new HashSet<>();
    for (String keyword : distinctKeywords) {
      NotificationKeywordMapping keywordMapping = genericMap.get(keyword);
      if (keywordMapping.getTableName() != null) {
        distinctTables.add(keywordMapping.getTableName());
      }
      if (keywordMapping.getJoinCondition() != null) {
        distinctJoinConditions.add(keywordMapping.getJoinCondition());
      }
    }
    return generateSql("SELECT User.* FROM User", distinctTables, distinctJoinConditions,
        outputSql);
  }


  /**
   * Generate SQL Query for User retrieval
   *
   * @param logicTree of conditions
   * @throws UnknownOperatorException in case of invalid logical operator
   * @throws UnknownKeywordException  in case of invalid column
   */
  @Override
  public String getUserGroupQuery(LogicNode logicTree)
      throws UnknownOperatorException, UnknownKeywordException,
      SQLSyntaxException {
    if (logicTree == null) {
      return "SELECT * FROM User WHERE is_active=1";
    }

    HashMap<String, NotificationGroupKeywordMapping> groupKeywordMapping =
        notificationGroupKeywordMappingService.getAllGroupKeywordMapping();

    //Get Keyword To Filter Value Mapping
    HashMap<String, String> keywordFieldMap =
        notificationGroupKeywordMappingService.getAllGroupKeywordFieldMapping(groupKeywordMapping);
    return getTypeGroupQuery(logicTree, groupKeywordMapping, keywordFieldMap);
  }

  /**
   * Generate SQL Query for event user retrieval
   *
   * @param logicTree of conditions
   * @return sql query, or null if there is no logic tree
   */
  @Override
  public String getEventUserQuery(LogicNode logicTree) throws UnknownOperatorException,
      UnknownKeywordException, SQLSyntaxException {

    if(null == logicTree) {
      return null;
    }

    //Get Keyword Field Mapping for given logicNode
    HashMap<String, NotificationEventsKeywordMapping> eventKeywordMapping =
         notificationEventKeywordMappingService.getAllEventKeywordMapping();

    //Get Keyword To Filter Value Mapping
    HashMap<String, String> keywordFieldMap =
         notificationEventKeywordMappingService.getAllEventKeywordFieldMapping(eventKeywordMapping);
    return getTypeGroupQuery(logicTree, eventKeywordMapping, keywordFieldMap);
    }

  /**
   * Recursive function to convert logicNode structure to sql condition
   * Left and right nodes are rendered recursively, the node's own value in between
   *
   * @param logicNode object to convert into sql string
   * @throws UnknownOperatorException in case of invalid logical operator
   * @throws UnknownKeywordException  in case of invalid column
   */
  @Override
  public String conditionToSql(LogicNode logicNode, HashMap<String, String> keywordFieldMap)
      throws UnknownOperatorException, UnknownKeywordException {

    if (logicNode == null) {
      return "";
    }
    if (logicNode.getLeftNode() != null && logicNode.getRightNode() != null) {
      return " (" + conditionToSql(logicNode.getLeftNode(), keywordFieldMap) + ") " +
          getFieldFromKeyword(logicNode.getValue(), keywordFieldMap) + " ("
          + conditionToSql(logicNode.getRightNode(), keywordFieldMap) + ") ";
    } else if (logicNode.getLeftNode() != null || logicNode.getRightNode() != null) {
      LogicNode child = logicNode.getLeftNode() != null ? logicNode.getLeftNode() : logicNode.getRightNode();
      return " " + getFieldFromKeyword(logicNode.getValue(), keywordFieldMap) + " ("
          + conditionToSql(child, keywordFieldMap) + ") ";
    } else {
      return getFieldFromKeyword(logicNode.getValue(), keywordFieldMap);
    }
  }

  /**
   * Generate from query where clause sql & return
   *
   * @param baseQuery           - base Sql query
   * @param tableSet            - table set to get content
   * @param joinConditionSet    - set of distinct join conditions
   * @param whereCondition      - where-Condition
   * @return - constructed sql query
   */
  @Override
  public String generateSql(String baseQuery, HashSet<String> tableSet,
      HashSet<String> joinConditionSet, String whereCondition)
      throws SQLSyntaxException {

    String tables = "";
    Iterator tableIterator = tableSet.iterator();
    System.out.println(StringUtils.collectionToDelimitedString(tableSet, ","));
    System.out.println(StringUtils.collectionToDelimitedString(joinConditionSet, " AND "));


    while (tableIterator.hasNext()) {
      tables += ", " + tableIterator.next();
    }
    String joinConditions = "";
    Iterator joinConditioniterator = joinConditionSet.iterator();
    while (joinConditioniterator.hasNext()) {
      if(joinConditions.length() > 0)
        joinConditions += " AND ";
      joinConditions += joinConditioniterator.next();
    }
    String outputQuery = "";
    if (joinConditionSet.size() > 0)
      outputQuery = baseQuery + " " + tables + " WHERE (" + joinConditions + ")" + " AND ("
          + whereCondition + ")";
    else
      outputQuery = baseQuery + " " + tables + " WHERE (" + whereCondition + ")";
    return outputQuery;
  }

  /**
   * Get Column Name From Keyword (Map) or return logical operator
   * Map do not contain operators; any other value is a literal: numbers, true, false and null
   * as they are, anything else as a quoted SQL string
   *
   * @param keyword to find column value or logical equivalent
   * @throws UnknownKeywordException  exception in case of unknown column
   * @throws UnknownOperatorException exception in case of unknown logical operator
   */
  private String getFieldFromKeyword(String keyword, HashMap<String, String> keywordFieldMap)
      throws UnknownKeywordException, UnknownOperatorException {
    if (keyword != null) {
      if (keyword.contains("$")) { // if it contains $ then its logical operator
        String operator = logicalOperatorToSqlString(keyword);
        if (operator == null) {
          throw new UnknownOperatorException("Unknown operation: " + keyword);
        }
        return operator;
      } else if (keyword.contains("@")) {
        String keyField = keywordFieldMap.get(keyword.substring(1));
        if (keyField == null) { // check in allowed field list
          throw new UnknownKeywordException("Unknown keyword: " + keyword);
        }
        return keyField;
      } else { // each comma-separated item (the list of $in / $nin) stays a number, true, false
        // or null, or becomes one escaped string (a value already in single quotes is unwrapped)
        return Arrays.stream(keyword.split(",")).map(String::trim)
            .map(item -> item.matches("-?\\d+(\\.\\d+)?|(?i:true|false|null)") ? item : "'"
                + item.replaceAll("^'(.*)'$", "$1").replace("\\", "\\\\").replace("'", "''") + "'")
            .collect(Collectors.joining(","));
      }
    }
    return null;
  }

  /**
   * Function to extract all distinct word from the LogicTree non-operator nodes
   * @param logicNode Logic Tree
   * @return Collection of Distinct Keywords present in Logic Tree
   */
  private HashSet<String> getDistinctKeywords(LogicNode logicNode){

    HashSet<String> distinctKeywords = new HashSet<String>();
    if (logicNode != null){
      if (logicNode.getValue().contains("@")){
        //Add only if its a non operator node
        distinctKeywords.add(logicNode.getValue().substring(1));
      }
      distinctKeywords.addAll(getDistinctKeywords(logicNode.getLeftNode()));
      distinctKeywords.addAll(getDistinctKeywords(logicNode.getRightNode()));
    }
    return distinctKeywords;
  }

}
