/*
 * Holds one product's details JSON, parsed once, and its getters give an empty string for an
 * absent field. Only classes in this package can construct one, as IabHelper's inventory query
 * does.
 */
package com.dorvodor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private JSONObject m_json;

	SkuDetails( String jsonSkuDetails ) throws JSONException
	{
		m_json = new JSONObject( jsonSkuDetails );
	}

	public String getSku()
	{
		return m_json.optString( "productId" );
	}

	public String getType()
	{
		return m_json.optString( "type" );
	}

	public String getPrice()
	{
		return m_json.optString( "price" );
	}

	public String getTitle()
	{
		return m_json.optString( "title" );
	}

	public String getDescription()
	{
		return m_json.optString( "description" );
	}
}
