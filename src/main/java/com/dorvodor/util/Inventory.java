package com.dorvodor.util;

import java.util.HashMap;
import java.util.Map;

// The SKU details and the verified purchases that an inventory query found
public class Inventory
{
	/**
	 * Package-private: only IabHelper's query fills these. Keys are skus; an unknown sku gives
	 * null.
	 */
	Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails( String sku )
	{
		return m_skuMap.get( sku );
	}

	public Purchase getPurchase( String sku )
	{
		return m_purchaseMap.get( sku );
	}

	public boolean hasPurchase( String sku )
	{
		return m_purchaseMap.containsKey( sku );
	}
}
