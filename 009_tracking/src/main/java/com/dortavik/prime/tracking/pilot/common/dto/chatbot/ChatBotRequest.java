/*
 * Holds the inputs of one chatbot call, including an uploaded file, image URLs, session and
 * conversation ids and the chosen problem. Lombok's builder and all-args constructor take these
 * fields in declaration order, so reordering fields changes the constructor's signature.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ChatBotRequest {

  private String action;
  private String ticketTitle;
  private AlertType alertType;
  /**
   * A Spring multipart upload, so this request can be bound from a multipart form.
   */
  private MultipartFile file;
  private String clientCode;
  private Long userId;
  private Long conversationId;
  private String metaData;
  private Long sessionId;
  private String tagId;
  private String selectedPse;
  private String selectedProblem;
  private List<String> imageUrls;
  private String tyrePosition;
  private Boolean finalUpload;
}
