/*
 * Carries one chat bot media item, either an uploaded file or a URL, with its session,
 * conversation and tag ids and free-form string metadata. No toString is defined, so logging an
 * instance shows only the default Object form.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import org.springframework.web.multipart.MultipartFile;

/**
 * The generated all-args constructor takes parameters in field order (file, url, sessionId,
 * conversationId, tagId, metaData), so reordering the fields changes its signature for every
 * caller.
 */
@AllArgsConstructor
@NoArgsConstructor
public class ChatBotMultiMediaDto {

  private MultipartFile file;
  private String url;
  private Long sessionId;
  private Long conversationId;
  private String tagId;
  private Map<String, String> metaData;

  public void setFile(final MultipartFile file) {
    this.file = file;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public void setSessionId(final Long sessionId) {
    this.sessionId = sessionId;
  }

  public void setConversationId(final Long conversationId) {
    this.conversationId = conversationId;
  }

  public void setTagId(final String tagId) {
    this.tagId = tagId;
  }

  /**
   * Stores the caller's map itself, so later changes to that map show through getMetaData.
   */
  public void setMetaData(final Map<String, String> metaData) {
    this.metaData = metaData;
  }

  public MultipartFile getFile() {
    return this.file;
  }

  public String getUrl() {
    return this.url;
  }

  public Long getSessionId() {
    return this.sessionId;
  }

  public Long getConversationId() {
    return this.conversationId;
  }

  public String getTagId() {
    return this.tagId;
  }

  public Map<String, String> getMetaData() {
    return this.metaData;
  }
}
