/*
 * Pairs each custom field input kind with a user hint and a validation regex; the last two kinds
 * have neither, so both getters return null for them.
 */
package com.dortavik.prime.billing.enums;

public enum CustomFieldInputType {
  FREE_TEXT(
      "Only characters .#[](){}+_|,-&\\/", "^[a-zA-Z0-9.#\\[\\](){}+_|,\\-&\\\\\\/ ]*$"),
  ONLY_NUMBER("Numbers upto 2 decimal places", "^[+-]?(([0-9]+(\\.[0-9]{1,2})?))$"),
  /**
   * Matches only digits, and also the empty string, since the star allows zero digits.
   */
  DATE("Date", "^[0-9]*$"),
  USER_CREATED_DROPDOWN(null, null),
  FIXED_VALUE(null, null);

  private String displayString;
  private String regex;

  CustomFieldInputType(String displayString, String regex) {
    this.displayString = displayString;
    this.regex = regex;
  }

  public String getDisplayString() {
    return this.displayString;
  }

  public String getRegex() {
    return this.regex;
  }
}
