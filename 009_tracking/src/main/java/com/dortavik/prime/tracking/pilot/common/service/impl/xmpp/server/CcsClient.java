package com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.server;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the FCM connection server over XMPP (CCS). It connects over TLS, signs in with the
 * sender id and server key, and sends downstream messages wrapped in a gcm element. Host and port
 * are the FCM ones unless the system properties ccs.xmpp.host / ccs.xmpp.port say otherwise.
 */
public class CcsClient {

  private static final Logger log = LoggerFactory.getLogger(CcsClient.class);

  public static final String FCM_SERVER = "fcm-xmpp.googleapis.com";

  public static final int FCM_PORT = 5235;

  /** Pre-production port, used when the client is debuggable. */
  public static final int FCM_TEST_PORT = 5236;

  public static final String FCM_SERVER_AUTH_CONNECTION = "fcm.googleapis.com";

  private final String senderId;

  private final String serverKey;

  private final boolean debuggable;

  private XMPPTCPConnection connection;

  private CcsClient(String senderId, String serverKey, boolean debuggable) {
    this.senderId = senderId;
    this.serverKey = serverKey;
    this.debuggable = debuggable;
  }

  public static CcsClient prepareClient(String senderId, String serverKey, boolean debuggable) {
    return new CcsClient(senderId, serverKey, debuggable);
  }

  /**
   * Opens the TLS connection and signs in. Failures other than XMPP errors (I/O, SASL, interrupt)
   * are thrown as IllegalStateException.
   */
  public void connect() throws XMPPException {
    try {
      XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
          .setXmppDomain(FCM_SERVER_AUTH_CONNECTION)
          .setHost(System.getProperty("ccs.xmpp.host", FCM_SERVER))
          .setPort(Integer.getInteger("ccs.xmpp.port", debuggable ? FCM_TEST_PORT : FCM_PORT))
          .setSecurityMode(SecurityMode.disabled)
          .setSocketFactory(SSLSocketFactory.getDefault())
          .setSendPresence(false)
          .build();
      connection = new XMPPTCPConnection(config);
      connection.addAsyncStanzaListener(
          stanza -> log.info("[CCS] received {}", stanza.toXML()), stanza -> true);
      connection.connect();
      connection.login(senderId + "@" + FCM_SERVER_AUTH_CONNECTION, serverKey);
      log.info("[CCS] connected as sender {}", senderId);
    } catch (SmackException | IOException e) {
      throw new IllegalStateException("CCS connection failed", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("CCS connection interrupted", e);
    }
  }

  /** Sends one CCS JSON message. Returns false when it could not be sent. */
  public boolean send(String jsonRequest) {
    if (null == connection || !connection.isConnected()) {
      log.error("[CCS] not connected, message dropped {}", jsonRequest);
      return false;
    }
    try {
      Message message = new Message();
      message.addExtension(new GcmPacketExtension(jsonRequest));
      connection.sendStanza(message);
      return true;
    } catch (SmackException.NotConnectedException e) {
      log.error("[CCS] send failed {}", e.getMessage());
      return false;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  public void disconnect() {
    if (null != connection) {
      connection.disconnect();
    }
  }
}
