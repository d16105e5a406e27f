/*
 * Binds to the billing service, then runs inventory queries, purchase flows and consumes over it,
 * reporting each outcome as an IabResult to a listener. startSetup must connect first: until
 * onServiceConnected stores the service, m_service is null and every later call ends in its catch
 * with an error code. Only one operation may run at a time; flagStartAsync throws if another is
 * running, and each operation clears the flag just before it reports. Inventory and consume run on
 * a new thread and post their listener call to the main executor. A started purchase flow ends
 * only when handleActivityResult is given the activity's result.
 */
package com.dorvodor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Speaks to the Play Store's in-app billing service, API version 3, for items of type "inapp"
public class IabHelper
{
	private static final String INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private Context m_context;
	private String m_signatureBase64;
	private String m_packageName;
	private IInAppBillingService m_service = null;
	private ServiceConnection m_serviceConn = null;
	/**
	 * Name of the running operation, or null when none runs; it is read and written only in the
	 * synchronized flag methods.
	 */
	private String m_asyncOperation = null;
	/**
	 * Request code and listener of the purchase flow that is waiting for its activity result.
	 */
	private int m_requestCode;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished( IabResult result );
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	public IabHelper( Context context, String base64PublicKey )
	{
		m_context = context;
		m_signatureBase64 = base64PublicKey;
		m_packageName = context.getPackageName();
	}

	public void startSetup( OnIabSetupFinishedListener listener )
	{
		m_serviceConn = new ServiceConnection()
		{
			public void onServiceDisconnected( ComponentName name )
			{
			}

			public void onServiceConnected( ComponentName name, IBinder service )
			{
				IabResult result;
				try
				{
					m_service = IInAppBillingService.Stub.asInterface( service );
					result = new IabResult( m_service.isBillingSupported( 3, m_packageName, INAPP ), "Billing v3 support." );
				}
				catch( Exception e )
				{
					// Any failure, such as a null service from asInterface, reports code 3 as a
					// setup failure.
					result = new IabResult( 3, "Billing service unavailable: " + e );
				}
				listener.onIabSetupFinished( result );
			}
		};

		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		// When the bind cannot start, the listener is called before startSetup returns, and
		// dispose then has nothing to unbind.
		if( !m_context.bindService( serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE ) )
		{
			m_serviceConn = null;
			listener.onIabSetupFinished( new IabResult( 3, "Billing service unavailable on device." ) );
		}
	}

	public void dispose()
	{
		// Unbinds only a connection that bindService accepted; clearing the field makes a second
		// dispose do nothing.
		if( m_serviceConn != null )
		{
			m_context.unbindService( m_serviceConn );
		}
		m_serviceConn = null;
	}

	public void queryInventoryAsync( boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener )
	{
		// Set before the thread starts, so a second operation started meanwhile throws here on the
		// caller's thread.
		flagStartAsync( "refresh inventory" );
		new Thread( () ->
		{
			Inventory inventory = new Inventory();
			IabResult result = queryInventory( inventory, querySkuDetails, skus );
			// Cleared before posting so that the listener can start the next operation on the main
			// thread.
			flagEndAsync();
			m_context.getMainExecutor().execute( () -> listener.onQueryInventoryFinished( result, inventory ) );
		}).start();
	}

	private IabResult queryInventory( Inventory inventory, boolean querySkuDetails, List<String> skus )
	{
		try
		{
			Bundle owned = m_service.getPurchases( 3, m_packageName, INAPP, null );
			if( owned.getInt( RESPONSE_CODE ) != 0 )
			{
				return new IabResult( owned.getInt( RESPONSE_CODE ), "Error querying owned items." );
			}
			ArrayList<String> purchaseData = owned.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
			ArrayList<String> signatures = owned.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
			// Purchase data and signatures are paired by index. An owned item whose signature
			// fails is left out of the inventory, and a shorter signature list ends the query with
			// -1001.
			for( int idxPurchase = 0; idxPurchase < purchaseData.size(); ++idxPurchase )
			{
				if( verifyPurchase( purchaseData.get( idxPurchase ), signatures.get( idxPurchase ) ) )
				{
					Purchase purchase = new Purchase( purchaseData.get( idxPurchase ) );
					inventory.m_purchaseMap.put( purchase.getSku(), purchase );
				}
			}
			if( !querySkuDetails )
			{
				return new IabResult( 0, "Owned items queried." );
			}

			Bundle query = new Bundle();
			// Copied because the Bundle takes only an ArrayList; a null skus list ends the query
			// in -1001.
			query.putStringArrayList( "ITEM_ID_LIST", new ArrayList<String>( skus ) );
			Bundle details = m_service.getSkuDetails( 3, m_packageName, INAPP, query );
			if( details.getInt( RESPONSE_CODE ) == 0 )
			{
				for( String json : details.getStringArrayList( "DETAILS_LIST" ) )
				{
					SkuDetails skuDetails = new SkuDetails( json );
					inventory.m_skuMap.put( skuDetails.getSku(), skuDetails );
				}
			}
			// A non-zero details code is returned, yet the inventory keeps the owned purchases
			// found above.
			return new IabResult( details.getInt( RESPONSE_CODE ), "Owned items and SKU details queried." );
		}
		catch( Exception e )
		{
			return new IabResult( -1001, e.toString() );
		}
	}

	public void launchPurchaseFlow( Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload )
	{
		// This call sits outside the try, so an operation that is already running makes it throw
		// to the caller rather than report.
		flagStartAsync( "launchPurchaseFlow" );
		IabResult result;
		try
		{
			Bundle buyIntentBundle = m_service.getBuyIntent( 3, m_packageName, sku, INAPP, developerPayload );
			result = new IabResult( buyIntentBundle.getInt( RESPONSE_CODE ), "Unable to buy item." );
			if( result.isSuccess() )
			{
				m_requestCode = requestCode;
				m_purchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable( "BUY_INTENT" );
				activity.startIntentSenderForResult( pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0 );
				// On success the flag stays set and the listener is not called here; both wait for
				// handleActivityResult.
				return;
			}
		}
		catch( Exception e )
		{
			result = new IabResult( -1004, e.toString() );
		}
		flagEndAsync();
		listener.onIabPurchaseFinished( result, null );
	}

	// Ends the purchase flow that requestCode started; false for any other request
	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		if( requestCode != m_requestCode || listener == null )
		{
			return false;
		}
		// Cleared first, so a repeated result for this request code returns false.
		m_purchaseListener = null;
		flagEndAsync();

		// For example, RESULT_CANCELED gives -1005, RESULT_OK with no data gives -1002, and
		// RESULT_OK with data lacking RESPONSE_CODE reads as 0.
		int response = resultCode != Activity.RESULT_OK ? -1005 : data == null ? -1002 : data.getIntExtra( RESPONSE_CODE, 0 );
		Purchase purchase = null;
		try
		{
			if( response == 0 && verifyPurchase( data.getStringExtra( "INAPP_PURCHASE_DATA" ), data.getStringExtra( "INAPP_DATA_SIGNATURE" ) ) )
			{
				purchase = new Purchase( data.getStringExtra( "INAPP_PURCHASE_DATA" ) );
			}
		}
		catch( JSONException e )
		{
			response = -1002;
		}
		// A zero response whose signature fails yields no purchase and is reported as -1003, while
		// a store code such as 7 passes through as 7.
		listener.onIabPurchaseFinished( new IabResult( purchase != null ? 0 : response != 0 ? response : -1003, "Purchase flow ended." ), purchase );
		return true;
	}

	public void consumeAsync( Purchase purchase, OnConsumeFinishedListener listener )
	{
		flagStartAsync( "consume" );
		new Thread( () ->
		{
			IabResult result;
			try
			{
				// A purchase without a token sends an empty string.
				result = new IabResult( m_service.consumePurchase( 3, m_packageName, purchase.getToken() ), "Consuming sku " + purchase.getSku() );
			}
			catch( Exception e )
			{
				result = new IabResult( -1001, e.toString() );
			}
			flagEndAsync();
			// The lambda needs an effectively final copy, since result is assigned in both the try
			// and the catch.
			IabResult finalResult = result;
			m_context.getMainExecutor().execute( () -> listener.onConsumeFinished( purchase, finalResult ) );
		}).start();
	}

	private boolean verifyPurchase( String purchaseData, String signature )
	{
		try
		{
			Signature verifier = Signature.getInstance( "SHA1withRSA" );
			// The key is decoded on every call. A bad key, bad Base64 or null data all land in the
			// catch and count as unverified.
			verifier.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( Base64.decode( m_signatureBase64, Base64.DEFAULT ) ) ) );
			// getBytes uses the platform's default charset.
			verifier.update( purchaseData.getBytes() );
			return verifier.verify( Base64.decode( signature, Base64.DEFAULT ) );
		}
		catch( Exception e )
		{
			Log.d( "IabHelper", "Purchase signature does not verify: " + e );
			return false;
		}
	}

	private synchronized void flagStartAsync( String operation )
	{
		if( m_asyncOperation != null )
		{
			throw new IllegalStateException( "Can't start " + operation + " during " + m_asyncOperation );
		}
		m_asyncOperation = operation;
	}

	public synchronized void flagEndAsync()
	{
		m_asyncOperation = null;
	}
}
