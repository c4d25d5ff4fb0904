/*
 * Persists a payout transaction for a pilot as a JPA entity on the pilot_payout_transaction table,
 * with Lombok generating the builder, constructors, getters, setters and toString. The one
 * hand-written setter rounds the total amount to two decimal places before storing it.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Builder
@Getter
@Setter
@Table(name = "pilot_payout_transaction")
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Audited
public class PilotPayoutTransaction extends AbstractEntity {

    private static final long serialVersionUID = 1654060144757L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "pilot_payout_id")
    private Long pilotPayoutId;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "total_amount")
    private Double totalAmount;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private PilotPayoutStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_type")
    private PilotPayoutTransactionType pilotPayoutTransactionType;

    @Column(name = "processed_timestamp")
    private DateTime processedDate;

    @Column(name = "start_timestamp")
    private DateTime startTimestamp;

    @Column(name = "end_timestamp")
    private DateTime endTimestamp;

    @Column(name = "comments")
    private String comments;

    /**
     * Rounds the amount to at most two decimal places through a DecimalFormat before storing it.
     */
    public void setTotalAmount(Double totalAmount) {
        // Locale.ROOT fixes the decimal separator as a dot, so the formatted text parses back as a
        // Double under any default locale; for example 10.456 becomes "10.46" and then 10.46, and
        // -3.14159 becomes -3.14.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // A null amount fails inside format with an IllegalArgumentException, so this setter
        // cannot clear the field.
        totalAmount = new Double(df.format(totalAmount));
        this.totalAmount = totalAmount;
    }
}
