/*
 * Holds one purchase's JSON, parsed once in the constructor, which throws on malformed text; each
 * getter reads one field and gives an empty string where it is absent.
 */
package com.dorvodor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private JSONObject m_json;

	public Purchase( String jsonPurchaseInfo ) throws JSONException
	{
		m_json = new JSONObject( jsonPurchaseInfo );
	}

	public String getSku()
	{
		return m_json.optString( "productId" );
	}

	public String getDeveloperPayload()
	{
		return m_json.optString( "developerPayload" );
	}

	public String getToken()
	{
		return m_json.optString( "purchaseToken" );
	}

	public String toString()
	{
		return "Purchase: " + m_json;
	}
}
