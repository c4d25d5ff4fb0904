// Stand-in for Ozonetel's KooKoo IVR Java helper (a copy-in library, not on Maven Central): the
// <response> XML document answered to a KooKoo call-flow request (only the members this project calls).
package com.ozonetel.kookoo;

import java.util.ArrayList;
import java.util.List;

public class Response {

  private final List<String> children = new ArrayList<>();

  public void addCollectDtmf(CollectDtmf collectDtmf) {
    children.add(collectDtmf.getXML());
  }

  public void addPlayAudio(String url) {
    children.add("<playaudio>" + escape(url) + "</playaudio>");
  }

  public void addPlayText(String text) {
    children.add("<playtext>" + escape(text) + "</playtext>");
  }

  public void addHangup() {
    children.add("<hangup></hangup>");
  }

  public String getXML() {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
    children.forEach(sb::append);
    return sb.append("</response>").toString();
  }

  @Override
  public String toString() {
    return getXML();
  }

  static String escape(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
