// Stand-in for the Play Store's in-app billing service (a billing service is not rebuilt here).
// Products are listed on it by a call. It holds no signing key: every signature it gives is empty.
// Its buy screen answers unpaid; only a test's own call marks a sku owned or sets the next buy paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	// The store whose buy screen is shown
	private static PlayStoreBillingService s_store = null;

	private Context m_context;
	private Map<String, String> m_details = new HashMap<String, String>();
	private Map<String, String> m_owned = new HashMap<String, String>();
	private boolean m_nextBuyPaid = false;

	public PlayStoreBillingService( Context context )
	{
		m_context = context;
		s_store = this;
	}

	public void addProduct( String sku, String title, String description, String price )
	{
		m_details.put( sku, new JSONObject( Map.of( "productId", sku, "type", "inapp", "title", title, "description", description, "price", price ) ).toString() );
	}

	// Marks the sku owned and returns its purchase JSON
	public String setOwned( String sku, String developerPayload )
	{
		m_owned.put( sku, new JSONObject( Map.of( "productId", sku, "developerPayload", developerPayload, "purchaseToken", "token-" + sku ) ).toString() );
		return m_owned.get( sku );
	}

	public void setNextBuyPaid()
	{
		m_nextBuyPaid = true;
	}

	private static Bundle response( int code, String key, ArrayList<String> list )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( "RESPONSE_CODE", code );
		bundle.putStringArrayList( key, list );
		return bundle;
	}

	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		return apiVersion == 3 && "inapp".equals( type ) ? 0 : 3;
	}

	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>( skusBundle.getStringArrayList( "ITEM_ID_LIST" ) );
		details.retainAll( m_details.keySet() );
		details.replaceAll( m_details::get );
		return response( 0, "DETAILS_LIST", details );
	}

	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle bundle = response( m_owned.containsKey( sku ) ? 7 : m_details.containsKey( sku ) ? 0 : 4, "ITEM_ID_LIST", null );
		if( bundle.getInt( "RESPONSE_CODE" ) != 0 )
		{
			return bundle;
		}
		Intent buy = new Intent( m_context, BuyScreen.class ).putExtra( "sku", sku ).putExtra( "developerPayload", developerPayload );
		bundle.putParcelable( "BUY_INTENT", PendingIntent.getActivity( m_context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
		return bundle;
	}

	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		// Ignores continuationToken and lists every owned sku at once; the Play Store pages long
		// lists by token.
		Bundle bundle = response( 0, "INAPP_PURCHASE_DATA_LIST", new ArrayList<String>( m_owned.values() ) );
		bundle.putStringArrayList( "INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>( Collections.nCopies( m_owned.size(), "" ) ) );
		return bundle;
	}

	public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		// The token is built from the sku here; Play Store tokens are opaque.
		return purchaseToken.startsWith( "token-" ) && m_owned.remove( purchaseToken.substring( 6 ) ) != null ? 0 : 8;
	}

	// The store's buy screen: answers unpaid unless the next buy was set paid
	public static class BuyScreen extends Activity
	{
		@Override
		protected void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			Intent answer = new Intent().putExtra( "RESPONSE_CODE", s_store.m_nextBuyPaid ? 0 : 1 );
			if( s_store.m_nextBuyPaid )
			{
				answer.putExtra( "INAPP_PURCHASE_DATA", s_store.setOwned( getIntent().getStringExtra( "sku" ), getIntent().getStringExtra( "developerPayload" ) ) );
				answer.putExtra( "INAPP_DATA_SIGNATURE", "" );
			}
			setResult( s_store.m_nextBuyPaid ? RESULT_OK : RESULT_CANCELED, answer );
			s_store.m_nextBuyPaid = false;
			finish();
		}
	}
}
