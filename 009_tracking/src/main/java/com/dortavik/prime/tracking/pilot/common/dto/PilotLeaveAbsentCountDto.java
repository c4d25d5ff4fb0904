/*
 * Holds one date with the number of pilots on leave on it, filled through setters that take raw
 * values: setDateVal parses a yyyy-MM-dd string into a Joda DateTime at the start of that day in
 * the default zone.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Slf4j
@NoArgsConstructor
@Getter
public class PilotLeaveAbsentCountDto {
	DateTime dateVal;
	Integer pilotsOnLeave;
	public void setDateVal(String dateValStr){
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    	this.dateVal = formatter.parseDateTime(dateValStr);
    }
	
    /**
     * The BigInteger count is narrowed with intValue, so a null argument throws.
     */
    public void setPilotsOnLeave(BigInteger countBigInt) {
    	this.pilotsOnLeave = countBigInt.intValue();
    }
	
}
