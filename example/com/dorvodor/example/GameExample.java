/*
 * Runs the game's whole flow once and prints what it sees. The store is registered before init so
 * that a bind for the billing action finds it. Each native call is then followed by an await on
 * NativeGame for its code. The loaded product details are printed, one buy is started and answered
 * through the buy screen, and a mail is posted. openStore and answerBuyScreen are also used by
 * GoogleBillingTest.
 */
package com.dorvodor.example;

import static com.dorvodor.library.inappstore.GoogleBilling.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayStoreBillingService;
import com.dorvodor.library.socialmedia.email.Email;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// The start: the game's activity on a device with the Play Store, and the native game's calls in order
@RunWith( RobolectricTestRunner.class )
public class GameExample
{
	// The device's Play Store: the billing stand-in bound for the BIND intent, with the game's products listed
	public static PlayStoreBillingService openStore()
	{
		// The constructor also makes this the store whose buy screen answers.
		PlayStoreBillingService store = new PlayStoreBillingService( RuntimeEnvironment.getApplication() );
		Intent bind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		// Uses the same action and package as IabHelper's bind, so that bind connects to this
		// store.
		shadowOf( RuntimeEnvironment.getApplication() ).setComponentNameAndServiceForBindServiceForIntent( bind, new ComponentName( "com.android.vending", "Billing" ), store );
		store.addProduct( "remove_ads", "Remove ads", "Play without ads", "$0.99" );
		store.addProduct( "double_xp", "Double XP", "Earn twice the experience", "$1.99" );
		store.addProduct( "double_credits", "Double credits", "Earn twice the credits", "$2.99" );
		return store;
	}

	// Shows the store's buy screen that the game started, and hands its answer back as Android does
	public static void answerBuyScreen( GameActivity game )
	{
		ShadowActivity.IntentSenderRequest request = shadowOf( game ).getLastIntentSenderRequest();
		Intent buy = shadowOf( ( (RoboIntentSender) request.intentSender ).getPendingIntent() ).getSavedIntent();
		// Creating the screen runs its onCreate, which sets the result and finishes at once.
		ShadowActivity screen = shadowOf( Robolectric.buildActivity( PlayStoreBillingService.BuyScreen.class, buy ).create().get() );
		// The request code is the one recorded by startIntentSenderForResult, which
		// handleActivityResult checks.
		shadowOf( game ).callOnActivityResult( request.requestCode, screen.getResultCode(), screen.getResultIntent() );
	}

	@Test
	public void run() throws Exception
	{
		// Sends Log output, such as a failed signature check, to standard output.
		ShadowLog.stream = System.out;
		openStore();
		GameActivity game = Robolectric.buildActivity( GameActivity.class ).setup().get();
		init( 1 );
		NativeGame.await( 1 );
		loadSKUItems( 2 );
		NativeGame.await( 2 );
		for( String item : new String[] { "remove_ads", "double_xp", "double_credits" } )
		{
			System.out.println( item + ": " + getSkuTitle( item ) + ", " + getSkuDescription( item ) + ", "
				+ getSkuPrice( item ) + ", " + getSkuDetails( item ) + ", " + getSkuType( item ) );
		}
		// No paid buy was set, so the store's buy screen answers cancelled.
		purchase( "remove_ads", 1, 3 );
		answerBuyScreen( game );
		System.out.println( "isPurchased( remove_ads ): " + isPurchased( "remove_ads" ) );

		Email.postEmail( "player@example.com", "My score", "Look!", "/sdcard/shot.png" );
		// The started activity is a chooser, and the SEND intent is its EXTRA_INTENT.
		Intent send = shadowOf( game ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT, Intent.class );
		System.out.println( "SEND intent: " + Arrays.toString( send.getStringArrayExtra( Intent.EXTRA_EMAIL ) ) + ", " + send.getStringExtra( Intent.EXTRA_SUBJECT )
			+ ", " + send.getCharSequenceExtra( Intent.EXTRA_TEXT ) + ", " + send.getParcelableExtra( Intent.EXTRA_STREAM, Uri.class ) );
	}
}
