/*
 * Turns exceptions thrown from web handlers into Response bodies that carry an application error
 * code and message, each paired with an HTTP status. Application exceptions become 400 with their
 * own code and message, and persistence failures become 500. Access denials become 401, and
 * anything no closer handler matches becomes 500 with a generic message.
 */
package com.dortavik.prime.billing.exceptionhandler;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class PrimeBillingExceptionHandler extends ResponseEntityExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(PrimeBillingExceptionHandler.class);

  @ExceptionHandler(value = {PrimeBillingException.class})
  protected ResponseEntity<Response> handlePrimeBillingException(
      RuntimeException ex, WebRequest request) {
    log.error("PrimeBillingException occurred - {}", ex);
    // The cast holds because this handler is registered only for PrimeBillingException.
    PrimeBillingException e = (PrimeBillingException) ex;
    return new ResponseEntity<>(
        buildResponse(e.getAppErrorCode(), e.getAppErrorMessage()), HttpStatus.BAD_REQUEST);
  }

  @ExceptionHandler(value = {PersistenceException.class})
  protected ResponseEntity<Response> handleSqlException(RuntimeException ex, WebRequest request) {
    String message = null;
    // Only a MySQL integrity violation found exactly two causes deep exposes its own message, and
    // that path is not logged. Any other persistence failure is logged and reported as "Failed to
    // save". For example, a duplicate-key insert wrapped twice returns the driver's message.
    if (ex.getCause() != null
        && ex.getCause().getCause() != null
        && ex.getCause().getCause() instanceof MySQLIntegrityConstraintViolationException) {
      MySQLIntegrityConstraintViolationException exception =
          (MySQLIntegrityConstraintViolationException) ex.getCause().getCause();
      message = exception.getMessage();
    } else {
      log.error("Sql Exception occurred - {}", ex);
      message = "Failed to save";
    }
    return new ResponseEntity<>(
        buildResponse(500, message), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  @ExceptionHandler(value = AccessDeniedException.class)
  protected ResponseEntity<Response> handleAccessDeniedException(
      RuntimeException ex, WebRequest request) {
    log.error("The user is unauthorized to carry out the operation - {}", ex);
    return new ResponseEntity<>(
        buildResponse(401, "Access Denied!"), HttpStatus.UNAUTHORIZED);
  }

  /**
   * Spring prefers the most specific matching handler, so this catch-all applies only when neither
   * the handlers above nor the base class's own handlers match.
   */
  @ExceptionHandler(value = {Exception.class})
  protected ResponseEntity<Response> handleUnknownException(
      Exception ex, WebRequest request) {
    log.error("Exception occurred - {}", ex);
    return new ResponseEntity<>(
        buildResponse(500, "Something went wrong!"), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * The body's error code mirrors the status for the 401 and 500 cases, but for application errors
   * it is the exception's own code.
   */
  private Response buildResponse(Integer errorCode, String errorMessage) {
    return Response.builder().appErrorCode(errorCode).errorMessage(errorMessage).build();
  }
}
