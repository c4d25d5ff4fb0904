/*
 * Delivers push notifications to device registration ids over two channels. sendPushNotification
 * wraps title and body in a notification map. With a delivery receipt requested, it opens one XMPP
 * connection per id and logs each sent message through XmppMessageLogService. Otherwise it makes
 * one HTTP POST to ccs.url that carries every id. Both HTTP senders build the same request shape,
 * a data object plus registration_ids, authorized with the server key. The batch sender splits the
 * ids and calls the boolean variant once per batch.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.FCMResponseDTO;
import com.dortavik.prime.tracking.pilot.common.service.PushNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.XmppMessageLogService;
import com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.bean.CcsOutMessage;
import com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.server.CcsClient;
import com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.server.MessageHelper;
import com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.util.Util;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Configuration
public class PushNotificationServiceImpl implements PushNotificationService {


  private static final Logger log = LoggerFactory.getLogger(PushNotificationServiceImpl.class);

  @Value(value = "${ccs.url}")
  public String ccsUrl;

  @Value("${ccs.server.key}")
  private String ccsServerKey;

  /**
   * The value is read from the key ccs.serder.id exactly as spelled, so configuration must use
   * that key.
   */
  @Value("${ccs.serder.id}")
  private String ccsSenderId;

  @Autowired
  XmppMessageLogService xmppMessageLogService;

  @Autowired
  RestTemplate restTemplate;


  @Override
  public void sendPushNotification(
      Long userId, String title, String message, Object payload,
      List<String> registrationIds, boolean deliveryReceipt)
  {
    // Any exception is logged and swallowed, so callers never see a failure. On the XMPP path an
    // exception also ends the loop, leaving later ids unsent.
    try {
      Map<String, String> notification = new HashMap<String, String>();


      notification.put("title", title);
      notification.put("body", message);


      if (deliveryReceipt) {
        for (String regId : registrationIds) {
          sendXmppNotification(userId, regId, notification, payload);
        }
      } else {
        sendFcmNotification(registrationIds, notification, payload);
      }
    } catch (Exception e) {
      log.error("Error sending NOTIFICATION {}", e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public void sendFcmNotification(
      List<String> registrationIds, Map<String, String> notification, Object payload)
      throws URISyntaxException
  {
    Map<String, Object> request = new HashMap<String, Object>();

    Map<String, Object> data = new HashMap<String, Object>();
    // Title, body and payload are nested under data, beside registration_ids at the top level. The
    // response is only logged, never inspected.
    data.put("notification", notification);
    data.put("payload", payload);


    request.put("data", data);

    request.put("registration_ids", registrationIds);

    HttpHeaders headers = new HttpHeaders();
    headers.add("Authorization", "key=" + ccsServerKey);

    HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<Map<String, Object>>(request, headers);

    URI uri = new URI(ccsUrl);


    log.info("[SENDING NOTIFICATION FCM] info {}", request);

    ResponseEntity<Object> responseEng = restTemplate.postForEntity(uri, httpEntity, Object.class);


    log.info("[FCM RESPONSE] {}",responseEng);


  }
  @Override
  public boolean sendFcmNotification(
          List<String> registrationIds, Object dataObject)
          throws URISyntaxException
  {
    Map<String, Object> request = new HashMap<String, Object>();
    request.put("data", dataObject);
    request.put("registration_ids", registrationIds);

    HttpHeaders headers = new HttpHeaders();
    headers.add("Authorization", "key=" + ccsServerKey);

    HttpEntity<Map<String, Object>> httpEntity = new HttpEntity<Map<String, Object>>(request, headers);

    URI uri = new URI(ccsUrl);
    log.info("[SENDING NOTIFICATION FCM] info {}", request);
    FCMResponseDTO fcmResponseDTO =
        restTemplate.postForObject(uri, httpEntity, FCMResponseDTO.class);
    // Returns true when the response reports at least one successful delivery.
    return (fcmResponseDTO.getSuccess() > 0);
  }

  @Override
  public  boolean  sendFcmNotificationInBatches(List<String> registrationIds, Object dataObject
  )
  throws URISyntaxException {

      List<List<String>> batches = ListUtils.getChunkList(registrationIds, 1000);
      boolean status = false;
        for (List<String> batch: batches) {
          // batchStatus is computed before the OR, so every batch is sent even after one succeeds;
          // batch results false, true, false give true.
          boolean batchStatus = sendFcmNotification(batch, dataObject);
          status = status || batchStatus;
        }
        return status;
  }


  /**
   * Builds and connects a fresh client for each id. If the connection fails, it logs and returns,
   * so nothing is sent or logged for that id.
   */
  private void sendXmppNotification(
      Long userId, String regId, Map<String, String> notification, Object payload)
  {
    CcsClient ccsClient = CcsClient.prepareClient(ccsSenderId, ccsServerKey, true);

    try {
      ccsClient.connect();
    } catch (XMPPException e) {
      log.error("Error connecting XMPP client, NOTIFICATION not sent {}", e.getMessage());
      e.printStackTrace();
      return;
    }

    // The generated id goes both into the outgoing message and into the saved log entry, tying the
    // log row to that message.
    String messageId = Util.getUniqueMessageId();

    ObjectMapper oMapper = new ObjectMapper();

    // Jackson converts the payload to a Map for the message data; the whole message is converted
    // the same way for the log.
    CcsOutMessage message = new CcsOutMessage(regId, messageId, oMapper.convertValue(payload,
                                                                                     Map.class));

    message.setNotificationPayload(notification);
    message.setDeliveryReceiptRequested(Boolean.TRUE);
    String jsonRequest = MessageHelper.createJsonOutMessage(message);

    log.info("[SENDING NOTIFICATION XMPP] info {}", message);

    ccsClient.send(jsonRequest);

    xmppMessageLogService.save(userId, messageId, "PILOT APP",
                               oMapper.convertValue(message, Map.class)
    );
  }


}
