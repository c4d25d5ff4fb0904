/*
 * Enum of quantity units, each carrying a display string that getName returns; earlier strings use
 * spaces and slashes, while later constants keep underscores.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

public enum MeasuringUnit {

  BAGS("BAGS"),
  BUNDLES("BUNDLES"),
  BOXES("BOXES"),
  CENTI_METERS("CENTI METERS"),
  DOZENS("DOZENS"),
  GRAMS("GRAMS"),
  HUNDRED_KILOMETERS("HUNDRED KILOMETERS"),
  HUNDRED_NUMBERS_UNITS("HUNDRED NUMBERS/UNITS"),
  KILO_GRAMS("KILO GRAMS"),
  KILO_METERS("KILO METERS"),
  LITRES("LITRES"),
  MILLI_LITRES("MILLI LITRES"),
  METERS("METERS"),
  METRIC_TONNES("METRIC TONNES"),
  NUMBERS_UNITS("NUMBERS/UNITS"),
  PAIRS("PAIRS"),
  QUINTALS("QUINTALS"),
  THOUSAND_NUMBERS_UNITS("THOUSAND NUMBERS/UNITS"),
  THOUSAND_KILOMETERS("THOUSAND KILOMETERS"),
  THOUSAND_LITRES("THOUSAND LITRES"),
  TEN_NUMBERS_UNITS("TEN NUMBERS/UNITS"),
  TONNES("TONNES"),
  CUBIC_FEET("CUBIC FEET"),
  SQUARE_FEET("SQUARE FEET"),
  CUBIC_METRE("CUBIC METRE"),
  SQUARE_METRE("SQUARE METRE"),
  BALE("BALE"),
  BUCKLES("BUCKLES"),
  /**
   * From here on the stored string matches the constant name exactly, underscores included, unlike
   * the spaced forms above.
   */
  BILLION_OF_UNITS("BILLION_OF_UNITS"),
  BOTTLES("BOTTLES"),
  BUNCHES("BUNCHES"),
  CANS("CANS"),
  CUBIC_CENTIMETERS("CUBIC_CENTIMETERS"),
  CARTONS("CARTONS"),
  DRUMS("DRUMS"),
  GREAT_GROSS("GREAT_GROSS"),
  GROSS("GROSS"),
  GROSS_YARDS("GROSS_YARDS"),
  KILO_LITRES("KILO_LITRES"),
  OTHERS("OTHERS"),
  PACKS("PACKS"),
  PIECES("PIECES"),
  ROLLS("ROLLS"),
  SETS("SETS"),
  SQUARE_YARDS("SQUARE_YARDS"),
  TABLETS("TABLETS"),
  TUBES("TUBES"),
  US_GALLONS("US_GALLONS"),
  YARDS("YARDS");

  /**
   * This field is separate from the built-in name(), which always returns the constant name.
   */
  String name;

  MeasuringUnit(String name) {
    this.name = name;
  }

  /**
   * For example, KILO_GRAMS gives "KILO GRAMS" here while name() gives "KILO_GRAMS", and valueOf
   * accepts only the latter form.
   */
  public String getName() {
    return name;
  }

}
