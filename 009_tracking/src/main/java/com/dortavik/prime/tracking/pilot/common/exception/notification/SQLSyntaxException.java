/*
 * Hibernate SQLGrammarException subtype, so it is unchecked, that keeps the root SQLException as
 * its cause. Its error code is SQL_LOGIC_ERROR for both constructors; only the message differs.
 */
package com.dortavik.prime.tracking.pilot.common.exception.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ErrorCode;

import java.sql.SQLException;

import org.hibernate.exception.SQLGrammarException;

public class SQLSyntaxException extends SQLGrammarException {
  public ErrorCode errorCode = ErrorCode.SQL_LOGIC_ERROR;

  public SQLSyntaxException(SQLException root) {
    super(ErrorCode.SQL_LOGIC_ERROR.getErrorMsg(), root);
  }

  public SQLSyntaxException(String message, SQLException root) {
    super(message, root);
  }
}
