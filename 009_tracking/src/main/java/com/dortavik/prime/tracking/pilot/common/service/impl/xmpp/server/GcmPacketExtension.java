/*
 * Wraps a JSON string as a Smack extension element, so that a Message can carry it as a gcm
 * element in the google:mobile:data namespace. CcsClient adds one of these to each outgoing
 * message.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.server;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The gcm element (namespace google:mobile:data) that carries a CCS JSON message.
 */
public class GcmPacketExtension implements ExtensionElement {

  public static final String ELEMENT_NAME = "gcm";

  public static final String NAMESPACE = "google:mobile:data";

  private final String json;

  public GcmPacketExtension(String json) {
    this.json = json;
  }

  public String getJson() {
    return json;
  }

  @Override
  public String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  public String getNamespace() {
    return NAMESPACE;
  }

  @Override
  public CharSequence toXML() {
    // The JSON is escaped as XML text so that a < or & in a payload value cannot break the
    // element. For example, x<y is written as x&lt;y.
    return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\">" + StringUtils.escapeForXmlText(json)
        + "</" + ELEMENT_NAME + ">";
  }
}
