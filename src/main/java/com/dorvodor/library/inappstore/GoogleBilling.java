/*
 * Bridges a cocos2d-x native layer to Google Play in-app billing through IabHelper. Native code
 * calls the static entry points with a callback address, and each asynchronous outcome is reported
 * back through nativeActionFinished with one of the event codes declared below. Initialize must
 * run first to store the activity and GL view. init then builds the product catalogue and starts
 * helper setup, loadSKUItems queries the store and marks owned products, and purchase launches the
 * buy flow, routing consumable items into consumePurchase. All state lives in static fields shared
 * by these calls, and a null m_abHelper after onDestroy makes late callbacks drop their results.
 */
package com.dorvodor.library.inappstore;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dorvodor.util.IabHelper;
import com.dorvodor.util.IabResult;
import com.dorvodor.util.Inventory;
import com.dorvodor.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleBilling
{
	/**
	 * Gates only the verbose Log.d calls; results and errors are logged regardless.
	 */
	public static final boolean LOG_DEBUG_INFO = true;
	
	/**
	 * Used only to post the consume-failure callback onto the GL thread through queueEvent.
	 */
	static GLSurfaceView m_glSurfaceView = null;
	
	/**
	 * Created by init and disposed by onDestroy; the listeners check it for null so that results
	 * arriving after teardown are not sent to native code.
	 */
	public static IabHelper			m_abHelper = null;
	
	/**
	 * Catalogue of products the app knows, built by init; its order defines the SKU list queried
	 * in loadSKUItems.
	 */
	private static List<ShopItem> 	m_shopItemList = null;
	
	/**
	 * Holds the result of the last successful inventory query; the getSku* methods and the
	 * already-owned purchase path read it, so they need loadSKUItems to have succeeded first.
	 */
	static Inventory				m_inventory = null;
	static Cocos2dxActivity 		m_activity = null;
	
	// flags
	private static boolean				m_loadingSKUItems = false;
	
	// Event IDs
	public static int INIT_BILLING_NO 				= 0;
	/**
	 * These codes are the second argument of nativeActionFinished, so the native side must use the
	 * same values; 7 and 8 are not assigned.
	 */
	public static int INIT_BILLING_YES 				= 1;
	
	public static int LOADSKUITEMS_ITEMS_YES 		= 2;
	public static int LOADSKUITEMS_ITEMS_NO			= 3;
	
	public static int PURCHASE_SUCCESS				= 4;
	public static int PURCHASE_ALREADY_PURCHASED	= 5;
	public static int PURCHASE_FAIL					= 6;
	
	public static int CONSUMEPURCHASE_YES			= 9;
	public static int CONSUMEPURCHASE_NO			= 10;
	public static int CONSUMEPURCHASE_NONCONSUMABLE	= 11;
	

	/**
	 * The three parts are joined in G, P, H order in init to form the public key IabHelper uses to
	 * check purchase signatures.
	 */
	private static String getGKey()
	{
		return new String( "YOUR_LICENSE_KEY_PART_1" );
	}
	
	private static String getPKey()
	{
		return new String( "YOUR_LICENSE_KEY_PART_2" );
	}
	
	private static String getHKey()
	{
		return new String( "YOUR_LICENSE_KEY_PART_3" );
	}	
	
	/**
	 * Although this is an instance method, it writes static fields, so whichever instance calls it
	 * sets the state for every static entry point.
	 */
	public void Initialize( Cocos2dxActivity pActivity, GLSurfaceView pSurfaceView )
	{	
		m_activity = pActivity;
		m_glSurfaceView = pSurfaceView;
	}
	/**
	 * Returns true only when the helper recognises the result, such as the purchase flow started
	 * with request code 10001; a false result leaves the activity to handle it.
	 */
	public boolean onActivityResult( int requestCode, int resultCode, Intent data ) 
	{            
		//Pass on the activity result to the helper for handling
		boolean handled = false;
		Log.d( "GoogleBilling", "onActivityResult(" + requestCode + "," + resultCode + "," + data ); 
		
	    if( m_abHelper != null && m_abHelper.handleActivityResult( requestCode, resultCode, data ) ) 
	    {
	    	Log.d( "GoogleBilling", "onActivityResult handled by IABUtil." );
	    	handled = true;
	        //the helper has handled the request
	    }
	    
	    return handled;
	}
	
	/**
	 * Implemented in native code; nativeContext is the address the caller passed in, handed back
	 * unchanged so the native side can match the reply to its request.
	 */
	static native void nativeActionFinished( long nativeContext, int code );
	
	//--------------------------------------------------------------------------------
	public static void onDestroy()
	{
		if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling" , "onDestroy" );
		
		// Disposal runs on the UI thread, where the purchase flow is also launched; nulling the
		// field is what silences listeners that fire later.
		m_activity.runOnUiThread( new Runnable() 
		{
			public void run() 
            {              
				if( m_abHelper != null ) 
				{
					m_abHelper.dispose();
					m_abHelper = null;
				}
			}
		});
	}
	
	//--------------------------------------------------------------------------------
	public static boolean init( final long nativeCallbackAddress )
	{
		// The return value only says whether setup was started; the real outcome arrives later
		// through the callback. Without an activity, INIT_BILLING_NO is sent at once and false is
		// returned.
		boolean result = false;
		if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling" , "init" );

		if( m_activity == null )
		{
			Log.d( "GoogleBilling" , "Activity not set!" );
			nativeActionFinished( nativeCallbackAddress, INIT_BILLING_NO );
		}
		else 
        {
			createShopItemList();
			
	        if( m_shopItemList == null )
	        {
	        	nativeActionFinished( nativeCallbackAddress, INIT_BILLING_NO );
	        }
	        else 
	        {                
	            // Create the helper, passing it our context and the public key to verify signatures with
	            m_abHelper = new IabHelper( m_activity, new StringBuilder( getGKey() ).append( getPKey() ).append( getHKey() ).toString() );
	
	            // Start setup. This is asynchronous and the specified listener
	            // will be called once setup completes.
	            m_abHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() 
	            {
	                public void onIabSetupFinished( IabResult result )
	                {
	                    Log.d( "GoogleBilling", "onIabSetupFinished result: " + result );
	                    
	                    int resultMessage = INIT_BILLING_NO;
	                    
	                    if( result.isSuccess() ) 
	                    {
	                    	resultMessage = INIT_BILLING_YES;
	                    }
	                    
	                    // If onDestroy ran before setup finished, the result is dropped and native
	                    // code receives no callback.
	                    if( m_abHelper != null )
	                    {
	                    	nativeActionFinished( nativeCallbackAddress, resultMessage );
	                    }
	                }
				});
	            result = true;
	        }
        }
		return result;
	}

	//--------------------------------------------------------------------------------
	private static void createShopItemList()
	{
		if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling" , "createShopItemList" );
		
		// A new list is built on each call, so purchased counts recorded on earlier items are
		// lost.
		m_shopItemList = new ArrayList<ShopItem>();
		
		ShopItem myItem;
		
		myItem = new ShopItem(); 
		myItem.SetProductID( "remove_ads" );
	    myItem.SetConsumable( false );

		m_shopItemList.add( myItem );
		
		myItem = new ShopItem(); 
	    myItem.SetProductID( "double_xp" );
	    myItem.SetConsumable( false );

		m_shopItemList.add( myItem );
	
		
		myItem = new ShopItem(); 
	    myItem.SetProductID( "double_credits" );
	    // This is the only consumable entry, so its purchases are consumed at once and it can be
	    // bought again; each successful consume increments its count.
	    myItem.SetConsumable( true );

		m_shopItemList.add( myItem );
	    
	}
	
	//--------------------------------------------------------------------------------
	// This is a simple method to retrieve a list item from the list using the product id as a search string
	static ShopItem getItemFromShopItemList( String itemName )
	{
		boolean bItemHasBeenFound = false;
		ShopItem myItem = null;
		
		int idxItem = 0;
		// Linear search that stops at the first match; it returns null when no product ID equals
		// itemName, for example "unknown_sku".
		while( !bItemHasBeenFound && idxItem < m_shopItemList.size() )
		{
			if( m_shopItemList.get( idxItem ).GetProductID().equals( itemName ) )
			{
				myItem = m_shopItemList.get( idxItem );
				bItemHasBeenFound = true;
			}
			
			++idxItem;
		}
		
		if( !bItemHasBeenFound )
		{
			Log.d( "GoogleBilling", "getItemFromShopItemList() cannot find item " + itemName );
		}
		
		return myItem;
	}
	
	//--------------------------------------------------------------------------------
	public static void loadSKUItems( final long nativeCallbackAddress )
	{
    	if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling", "loadSKUItems" ); 
		
		// Prevents overlapping queries. The flag is cleared only inside the listener while
		// m_abHelper is still set, so a query that finishes after onDestroy leaves it true and
		// later calls are skipped.
		if( !m_loadingSKUItems )
		{
			m_loadingSKUItems = true;
			
			List<String> items = new ArrayList<String>();
			
			for( int idxItem = 0; idxItem < m_shopItemList.size(); ++idxItem )
			{
	    		items.add( m_shopItemList.get( idxItem ).GetProductID() );
	    		// items grows in step with the loop, so items.get(idxItem) is the ID just added.
	    		if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling", "loadSKUItems - Fetching item: " + items.get( idxItem ) );
			}
			
			
	        // The true argument asks for SKU details as well as purchases, which the getSku*
	        // accessors rely on.
	        m_abHelper.queryInventoryAsync( true, items, new IabHelper.QueryInventoryFinishedListener() 
	    	{
				public void onQueryInventoryFinished( IabResult result, Inventory inventory )
				{
			    	Log.d( "GoogleBilling", "onQueryInventoryFinished" ); 
			        
			        int resultMessage = LOADSKUITEMS_ITEMS_NO;
			        
			        if( m_abHelper != null )
			        {
						if( result.isSuccess() )
						{
							m_inventory = inventory;
							resultMessage = LOADSKUITEMS_ITEMS_YES;

							ListIterator<ShopItem> litr = m_shopItemList.listIterator();
						    while( litr.hasNext() )
						    {
						    	ShopItem element = litr.next();
						    	// Owned items are set to 1; items that are not owned keep whatever
						    	// count they already had.
						    	if( m_inventory.hasPurchase( element.GetProductID() ) )
						    	{
						    		element.SetPurchased( 1 );
						    	}
						    }
						}

						nativeActionFinished( nativeCallbackAddress, resultMessage );
						
						m_loadingSKUItems = false;
			        }
				}	
			});
		}
		else
		{
	    	if( LOG_DEBUG_INFO ) Log.d( "GoogleBilling", "loadSKUItems - Already loading SKU Items, skipping this new request!" );		
		}
	}	
	//END-loadSKUItems
	//--------------------------------------------------------------------------------
	public static String getSkuDescription( String name )
	{
		// Depends on m_inventory from a successful loadSKUItems, and on name being one of the
		// queried SKUs.
		return m_inventory.getSkuDetails( name ).getDescription();
	}
	//--------------------------------------------------------------------------------
	public static String getSkuPrice( String name )
	{
		return m_inventory.getSkuDetails( name ).getPrice();
	}
	//--------------------------------------------------------------------------------
	public static String getSkuDetails( String name )
	{
		// Returns the SKU identifier taken from the details.
		return m_inventory.getSkuDetails( name ).getSku();
	}
	//--------------------------------------------------------------------------------
	public static String getSkuTitle( String name )
	{
		return m_inventory.getSkuDetails( name ).getTitle();
	}
	//--------------------------------------------------------------------------------
	public static String getSkuType( String name )
	{
		return m_inventory.getSkuDetails( name ).getType();
	}
	//--------------------------------------------------------------------------------
	public static boolean isPurchased( String itemName )
	{
		// Unknown items report false, the same as unowned ones; a consumable reports true after
		// its first consume because its count goes above zero.
		boolean result = false;
		ShopItem myItem = getItemFromShopItemList( itemName );
		
		if( myItem != null )
		{
			if( myItem.GetPurchased() > 0 )
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		Log.d( "GoogleBilling", "isPurchased( " + itemName + " ) = " + result );		
		
		return result;  
	}
	
	//--------------------------------------------------------------------------------
	public static void purchase( final String item, final int amount, final long nativeCallbackAddress )
	{
		Log.d( "GoogleBilling", "purchase item: " + item );
		
		m_activity.runOnUiThread( new Runnable() {
			public void run() 
          {              
				// Passed to launchPurchaseFlow as the developer payload.
				String id = "android_id";

				if( m_abHelper != null )
		        {    
					// Clear any pending async operation flag before starting a new flow
					m_abHelper.flagEndAsync();              
		        }
				
				// 10001 is the request code that onActivityResult hands back to the helper to
				// complete the flow.
				m_abHelper.launchPurchaseFlow( m_activity, item, 10001, new IabHelper.OnIabPurchaseFinishedListener()
	            {
	        	   public void onIabPurchaseFinished( IabResult result, Purchase purchase )
	        	   {   
	        	      Log.d( "GoogleBilling", "onIabPurchaseFinished " + purchase + " finished with result " + result );
	        	      				
			      		if( m_abHelper != null )
			      		{		
			      			int resultMsg = PURCHASE_FAIL;
			         		
			      			if( result.isSuccess() ) 
			      			{	            
			      				Log.d( "GoogleBilling", "Purchase success" );		            
			      				
			      				resultMsg = PURCHASE_SUCCESS;	            	
			      				
			      				ShopItem myItem = getItemFromShopItemList( item );
			
					         	// Consumable items skip the native callback here; consumePurchase
					         	// reports success or failure itself once the consume completes.
					         	if( myItem.IsConsumable() )
					         	{	                	
		              			   consumePurchase( purchase, nativeCallbackAddress );
		              			   return;
					         	}
					         	
					         	myItem.SetPurchased( 1 );
			      			}
			      		    // 7: item already owned
			      		    else if( result.getResponse() == 7 )
			      		    {
			      		    	resultMsg = PURCHASE_ALREADY_PURCHASED;
			             		Log.d( "GoogleBilling", "Already purchased" );
			             				          	
			             		ShopItem myItem = getItemFromShopItemList( item );
			             		if( myItem != null ) 
			             		{
			             			if( myItem.IsConsumable() ) 
			             			{
			             				// Finds the owned purchase through m_inventory from
			             				// loadSKUItems; the consume then reports PURCHASE_SUCCESS
			             				// rather than PURCHASE_ALREADY_PURCHASED.
			             				consumePurchase( m_inventory.getPurchase( item), nativeCallbackAddress );
			             				return;
			             			}
			             			
			             			myItem.SetPurchased( 1 );
					         		
			             		}
			             	}
			             	else if( result.isFailure() ) 
			             	{
			             		Log.d( "GoogleBilling", "Error purchasing: " + result );  
			             	}  
			      				            	
			             	// Reached for a non-consumable success (PURCHASE_SUCCESS), an owned
			             	// non-consumable (PURCHASE_ALREADY_PURCHASED), and any other response
			             	// (PURCHASE_FAIL).
			             	nativeActionFinished( nativeCallbackAddress, resultMsg );
			          }
	        	   }
			       }, id );
		     }
		});
	}
	//--------------------------------------------------------------------------------
	boolean verifyDeveloperPayload( Purchase p ) 
    {
    	Log.d( "GoogleBilling", "verifyDeveloperPayload: " + p.getSku() );
    	
        p.getDeveloperPayload();
        //TODO - Implement verification
    	
    	return true;
    }
	//END-verifyDeveloperPayload
	//--------------------------------------------------------------------------------
	public static void consumePurchase( Purchase purchase, final long nativeCallbackAddress )
	{
		// Consumes the purchase so the product can be bought again, then reports to native code
		// from the consume listener rather than from the caller.
		Log.d( "GoogleBilling", "consumePurchase: " + purchase.getSku() ); 
		
		m_abHelper.consumeAsync( purchase, new IabHelper.OnConsumeFinishedListener()
      	{
			public void onConsumeFinished( Purchase purchase, IabResult result )
			{ 
			    Log.d( "GoogleBilling", "onConsumeFinished " + purchase + " finished with result " + result );
			      		
			    if( m_abHelper != null )
			    {
			    	if( result.isSuccess() )
			    	{            
			    		Log.d( "GoogleBilling", "Consumed item: " + purchase.getSku() );
			    		
		 		       	ShopItem myItem = getItemFromShopItemList( purchase.getSku() );
						
		 		       	// Counts consumes: the count goes 0, then 1, then 2 with each successful
		 		       	// purchase of double_credits.
		 		       	myItem.SetPurchased( myItem.GetPurchased() + 1 );
		 		       	
		 		      	nativeActionFinished( nativeCallbackAddress, PURCHASE_SUCCESS );
			    	}
			    	else 
			    	{
			    		// Success is reported directly on the listener's thread, while failure is
			    		// posted to the GL thread through queueEvent.
			    		m_glSurfaceView.queueEvent( new Runnable()
			    		{
			    			public void run()
			    			{             
			    				nativeActionFinished( nativeCallbackAddress, PURCHASE_FAIL );
			    			}
			    		});
			    	}
			    }
			}
		});
	}
}
