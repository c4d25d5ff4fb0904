// Stand-in for Ozonetel's KooKoo IVR Java helper (a copy-in library, not on Maven Central): a
// <collectdtmf> element that plays prompts and waits for key presses (only the members this project calls).
package com.ozonetel.kookoo;

import java.util.ArrayList;
import java.util.List;

public class CollectDtmf {

  private final int maxDigits;
  private final String termChar;
  private final int timeout;
  private final List<String> children = new ArrayList<>();

  /** maxDigits keys at most, ended by termChar, waiting timeout seconds. */
  public CollectDtmf(int maxDigits, String termChar, int timeout) {
    this.maxDigits = maxDigits;
    this.termChar = termChar;
    this.timeout = timeout;
  }

  public void addPlayText(String text) {
    children.add("<playtext>" + Response.escape(text) + "</playtext>");
  }

  public void addPlayAudio(String url) {
    children.add("<playaudio>" + Response.escape(url) + "</playaudio>");
  }

  String getXML() {
    StringBuilder sb = new StringBuilder();
    sb.append("<collectdtmf l=\"").append(maxDigits).append("\" t=\"")
        .append(Response.escape(termChar)).append("\" o=\"").append(timeout * 1000).append("\">");
    children.forEach(sb::append);
    return sb.append("</collectdtmf>").toString();
  }
}
