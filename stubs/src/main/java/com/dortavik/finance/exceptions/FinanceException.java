// Stand-in for the maker's finance library: error raised by finance code (only the members this project calls).
package com.dortavik.finance.exceptions;

public class FinanceException extends RuntimeException {

  public FinanceException(String message) {
    super(message);
  }
}
