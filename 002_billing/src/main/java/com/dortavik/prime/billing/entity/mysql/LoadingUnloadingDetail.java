/*
 * Persists one loading or unloading charge line belonging to a trip book and works out what it
 * adds to the bill. Before it is saved, processPrePersist flags the warehouse code as applicable
 * on the trip book, fills absent amounts with zero and, for a POD-based warehouse charge, replaces
 * the fixed charge with rate times quantity. getApplicableLoadingUnloadingCharge then reads these
 * stored amounts, gated by the two applicability checks. After each insert or update, the owning
 * trip book's id becomes this row's owner asset id. copy builds an unsaved duplicate that still
 * has to be attached to a trip book.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeApplicability;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.LoadingUnloadingUomType;
import com.dortavik.prime.billing.enums.TripSource;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Table(name = "loading_unloading_detail")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Entity
@Auditable
public class LoadingUnloadingDetail extends OwnerWiseAuditableEntity {

	/**
	 * Owning trip book, loaded only when first read; persist, merge, refresh and detach cascade to
	 * it, but removal does not. It is kept out of JSON output, and processPrePersist, updateConfig
	 * and the post-save callback all dereference it, so it must be set first.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH,
			CascadeType.DETACH })
	@JoinColumn(name = "trip_book_id", nullable = false)
	@JsonIgnore
	private TripBook tripBook;

	@Column(name = "cwh_code")
	private String cwhCode;

	@Column(name = "cwh_type")
	@Enumerated(EnumType.STRING)
	private ClientWarehouseType cwhType;

	@Column(name = "activity_type")
	@Enumerated(EnumType.STRING)
	private ClientWarehouseActivityType activityType;

	@Column(name = "loading_applicability")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingChargeApplicability loadingApplicability;

	@Column(name = "unloading_applicability")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingChargeApplicability unloadingApplicability;

	@Column(name = "loading_charge_type")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingChargeType loadingChargeType;

	@Column(name = "unloading_charge_type")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingChargeType unloadingChargeType;

	@Column(name = "cwh_charge_type")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingChargeType cwhChargeType;

	@Column(name = "uom_type")
	@Enumerated(EnumType.STRING)
	private LoadingUnloadingUomType uomType;

	@Column(name = "uom_rate")
	private BigDecimal uomRate;

	@Column(name = "uom_quantity")
	private Double uomQuantity;

	@Column(name = "fixed_charges")
	private BigDecimal fixedCharges;

	@Column(name = "pod_charges")
	private BigDecimal podCharges;

	@Column(name = "cwh_id")
	private Long cwhId;

	/**
	 * Neither sequence nor total is read, derived or copied anywhere in this class.
	 */
	@Column(name = "sequence")
	private Integer sequence;

	@Column(name = "total")
	private BigDecimal total;

	/**
	 * Not a JPA callback itself, so a caller has to invoke it before saving. updateConfig runs
	 * first because it uses only the activity and charge types, not the amounts.
	 */
	public void processPrePersist() {
		updateConfig();
		if (fixedCharges == null) {
			this.fixedCharges = BigDecimal.ZERO;
		}

		if (podCharges == null) {
			this.podCharges = BigDecimal.ZERO;
		}

		// Only cwhChargeType triggers the recalculation, and an existing fixed charge is
		// overwritten. For example, rate 12.50 and quantity 4.0 give 12.50 × 4.0 = 50.000, with
		// scale 3 because the scales add up (2 + 1).
		if (LoadingUnloadingChargeType.POD_BASED.equals(cwhChargeType) && uomRate != null && uomQuantity != null) {
			this.fixedCharges = uomRate.multiply(BigDecimal.valueOf(uomQuantity));
		}
	}

	/**
	 * The amount this detail adds to the trip book's loading/unloading charges: nothing unless the
	 * activity's applicability is billed to the client; then the POD charges for MARKET trips and
	 * POD_BASED charge types, else the fixed charges. A null amount counts as zero.
	 */
	public BigDecimal getApplicableLoadingUnloadingCharge() {
		LoadingUnloadingChargeType chargeType;
		if (ClientWarehouseActivityType.LOADING.equals(this.activityType) && getLoadingChargeApplicability()) {
			chargeType = this.loadingChargeType;
		} else if (ClientWarehouseActivityType.UNLOADING.equals(this.activityType)
				&& getUnloadingChargeApplicability()) {
			chargeType = this.unloadingChargeType;
		} else {
			return BigDecimal.ZERO;
		}
		// A missing trip book is treated as a non-MARKET trip. For example, fixed 500 and POD 200
		// on a MARKET trip yield 200; on another source with a fixed charge type they yield 500.
		BigDecimal charge = (this.tripBook != null && TripSource.MARKET.equals(this.tripBook.getTripSource()))
				|| LoadingUnloadingChargeType.POD_BASED.equals(chargeType) ? this.podCharges : this.fixedCharges;
		return charge == null ? BigDecimal.ZERO : charge;
	}

	/**
	 * True only for PAID_BY_DORTAVIK_BILLED_TO_CLIENT; a null applicability gives false.
	 */
	public boolean getLoadingChargeApplicability() {
		if (LoadingUnloadingChargeApplicability.PAID_BY_DORTAVIK_BILLED_TO_CLIENT.equals(this.loadingApplicability)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same check as the loading variant, but applied to unloadingApplicability.
	 */
	public boolean getUnloadingChargeApplicability() {
		if (LoadingUnloadingChargeApplicability.PAID_BY_DORTAVIK_BILLED_TO_CLIENT.equals(this.unloadingApplicability)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Marks the trip book property keyed by cwhCode as applicable only when the charge type
	 * matching this detail's activity is POD_BASED. A null or other activity, or any other charge
	 * type, marks it not applicable.
	 */
	private void updateConfig() {
		if (ClientWarehouseActivityType.LOADING.equals(this.activityType)
				&& LoadingUnloadingChargeType.POD_BASED.equals(this.loadingChargeType)) {
			this.tripBook.makePropertyApplicable(cwhCode, true);
		} else if (ClientWarehouseActivityType.UNLOADING.equals(this.activityType)
				&& LoadingUnloadingChargeType.POD_BASED.equals(this.unloadingChargeType)) {
			this.tripBook.makePropertyApplicable(cwhCode, true);
		} else {
			this.tripBook.makePropertyApplicable(cwhCode, false);
		}
	}

	/**
	 * Runs after every insert and update, copying the trip book's id as a string; this requires
	 * both the trip book and its id to be non-null.
	 */
	@PostPersist
	@PostUpdate
	void setOwnerAssetId() {
		this.setOwnerAssetId(this.tripBook.getId().toString());
	}

	/**
	 * Copies configuration and amounts only; id, trip book, cwhId, sequence and total stay unset.
	 * The result is therefore a new row, and the caller must set a trip book before it can be
	 * saved.
	 */
	public static LoadingUnloadingDetail copy(LoadingUnloadingDetail lud) {
		return LoadingUnloadingDetail.builder().cwhType(lud.getCwhType()).cwhCode(lud.getCwhCode())
				.activityType(lud.getActivityType()).loadingApplicability(lud.getLoadingApplicability())
				.unloadingApplicability(lud.getUnloadingApplicability()).loadingChargeType(lud.getLoadingChargeType())
				.unloadingChargeType(lud.getUnloadingChargeType()).cwhChargeType(lud.getCwhChargeType())
				.uomType(lud.getUomType()).uomRate(lud.getUomRate()).uomQuantity(lud.getUomQuantity())
				.fixedCharges(lud.getFixedCharges()).podCharges(lud.getPodCharges()).build();
	}
}
