// Stand-in for Vyom's docs client: output formats of a generated document (only the members this project calls).
package com.vyom.docs.client.enums;

public enum FileFormat {
  PDF
}
