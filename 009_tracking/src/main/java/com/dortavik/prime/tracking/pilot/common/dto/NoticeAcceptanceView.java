/*
 * Serializable record of a notice acceptance with the same pilot and notice data as
 * NoticeAcceptanceDto, except that the time is named createdTimeStamp. It is built either empty
 * and filled through the Lombok setters, or in one step through the annotated constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NoticeAcceptanceView implements Serializable 
{
	
	/**
	 * Changing this value makes earlier serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1654060144671L;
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
    
    public NoticeAcceptanceView(){}

	/**
	 * Names must follow the parameter order exactly: because pilotHomePs and email are both
	 * Strings, swapping them here would compile and silently bind each value to the other field.
	 */
	@ConstructorProperties({"pilotId", "createdTimeStamp", "pilotFirstName", "pilotLastName", "noticeContent",
			"noticeDocument", "pilotNumber", "deviceType", "pilotHomePs", "email"})
	public NoticeAcceptanceView(String pilotId, BigInteger createdTimeStamp, String pilotFirstName,
			String pilotLastName, String noticeContent, String noticeDocument, BigInteger pilotNumber,
			String deviceType, String pilotHomePs, String email) {
		super();
		this.pilotId = pilotId;
		this.createdTimeStamp = createdTimeStamp;
		this.pilotFirstName = pilotFirstName;
		this.pilotLastName = pilotLastName;
		this.noticeContent = noticeContent;
		this.noticeDocument = noticeDocument;
		this.pilotNumber = pilotNumber;
		this.deviceType = deviceType;
		this.pilotHomePs = pilotHomePs;
		this.email = email;
	}
    
}
