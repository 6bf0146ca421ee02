/*
 * Looks up the display currency and price for a product id, with an optional per-country row. The
 * constructor reads the locale's country and registers four product ids, each with only a
 * "default" row; findPriceRow prefers the country row and falls back to the default one.
 */
package com.fenrinia.gpstracking.ui.payment;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public final class PriceTable {
	private String country = "default";
	private Context context;
	private HashMap<String, HashMap<String, String[]>> prices = new HashMap<String, HashMap<String, String[]>>();
	
	public PriceTable (Context context)
	{
		this.context = context;
		// An empty country code, e.g. a locale with no region, keeps "default" as the lookup key.
		String country = this.context.getResources().getConfiguration().locale.getCountry();
		if (!TextUtils.isEmpty(country)) this.country = country;
		
		HashMap<String, String[]> flatMonthlyNt = new HashMap<String, String[]>();
		// Row layout by index: 3 is the currency code and 4 the price read by the getters; the
		// other entries are not read here.
		flatMonthlyNt.put("default", 
				new String[] {
				"United States",
				"US",
				"USA",
				"USD",
				"9.99",
				"$",
		});
		
		HashMap<String, String[]> premiumMonthly = new HashMap<String, String[]>();
		premiumMonthly.put("default", 
				new String[] {
				"United States",
				"US",
				"USA",
				"USD",
				"9.99",
				"$",
		});
		
		HashMap<String, String[]> flatAnnualNt = new HashMap<String, String[]>();
		flatAnnualNt.put("default", 
				new String[] {
				"United States",
				"US",
				"USA",
				"USD",
				"39.99",
				"$",
		});
		
		HashMap<String, String[]> flatAnnual = new HashMap<String, String[]>();
		flatAnnual.put("default", 
				new String[] {
				"United States",
				"US",
				"USA",
				"USD",
				"39.99",
				"$",
		});
		
		prices.put ("com.fenrinia.base.family.premium.monthly.subscription", premiumMonthly);
		prices.put ("com.fenrinia.base.family.flat.monthly.nt.subscription", flatMonthlyNt);
		prices.put ("com.fenrinia.base.family.flat.annual.nt.subscription", flatAnnualNt);
		prices.put ("com.fenrinia.base.family.flat.annual.subscription", flatAnnual);
	}
	
	public String getCurrencyCode (String productId) {
		String[] row = this.findPriceRow (productId);
		return (row[3]);
	}
	
	public String getPrice (String productId) {
		String[] row = this.findPriceRow (productId);
		return (row[4]);
	}
	
	/**
	 * Callers must pass one of the four registered ids: the outer lookup returns null for any
	 * other key, and the chained get then throws NullPointerException.
	 */
	private String[] findPriceRow (String productId)
	{
		if (TextUtils.isEmpty (productId)) return (this.prices.get(productId).get("default"));
		// Country row first; e.g. with country "BR" no row exists, so aux is null and the default
		// row is returned.
		String[] aux = this.prices.get(productId).get(this.country);
		if (aux == null) return (this.prices.get(productId).get("default"));
		return (aux);
	}
}
