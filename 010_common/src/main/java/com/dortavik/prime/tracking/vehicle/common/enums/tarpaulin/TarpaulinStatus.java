/*
 * Fixed set of tarpaulin conditions, each carrying a display label returned by getAssetStatus.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.tarpaulin;

public enum TarpaulinStatus {

	LOST("Lost"),
	SCRAP("Scrap"),
	REUSABLE("Reusable"),
	REUSED("Reused"),
	OK("Ok");

	private String assetStatus;

	TarpaulinStatus(final String assetStatus) {
		this.assetStatus = assetStatus;
	}

	public String getAssetStatus() {
		return assetStatus;
	}
}
