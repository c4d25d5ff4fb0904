/*
 * Flat serializable record pairing a pilot's identity and contact fields with a notice's content,
 * document and a creation timestamp; Lombok generates its accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import java.io.Serializable;
import java.math.BigInteger;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated all-arguments constructor takes values in field declaration order, so reordering
 * fields changes its parameter order.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NoticeAcceptanceView implements Serializable {

    protected String pilotId;

    protected BigInteger createdTimeStamp;

    protected String pilotFirstName;

    protected String pilotLastName;

    protected String noticeContent;

    protected String noticeDocument;

    protected BigInteger pilotNumber;

    protected String deviceType;

    protected String pilotHomePs;

    protected String email;
}
