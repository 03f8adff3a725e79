/*
 * Holds engage and navigation product switches, both on by default, plus the retailer id and key,
 * which the two-argument constructor sets.
 */
package com.weldarix.android.app;

public class AppConfig {
	public boolean useEngageProduct = true;
	public boolean useNavigationProduct = true;
	public long retailerId = -1;
	public String retailerKey = "YOUR_RETAILER_KEY";
	
	public AppConfig() {
		super();
	}
	
	public AppConfig(long retailerId, String retailerKey) {
		this.retailerId = retailerId;
		this.retailerKey = retailerKey;
	}
}
