/*
 * Checks the native-facing GoogleBilling calls against the store and activity that GameExample
 * sets up, asserting the codes NativeGame records. Codes arrive in call order, so a test reads its
 * later codes by position after the two that initAndLoad leaves.
 */
package com.dorvodor.library.inappstore;

import static com.dorvodor.library.inappstore.GoogleBilling.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreBillingService;
import com.dorvodor.example.GameActivity;
import com.dorvodor.example.GameExample;
import com.dorvodor.example.NativeGame;
import com.dorvodor.util.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class GoogleBillingTest
{
	private PlayStoreBillingService m_store;
	private ActivityController<GameActivity> m_game;

	@Before
	public void setUp()
	{
		// The list is static, so codes left by an earlier test would otherwise shift every index.
		NativeGame.s_codes.clear();
		m_store = GameExample.openStore();
		m_game = Robolectric.buildActivity( GameActivity.class ).setup();
	}

	/**
	 * Leaves two codes, init's then loadSKUItems', and returns the list.
	 */
	private List<Integer> initAndLoad()
	{
		init( 1 );
		NativeGame.await( 1 );
		loadSKUItems( 2 );
		return NativeGame.await( 2 );
	}

	@Test
	public void initAnswersYesWithTheStoreAndNoWithoutBillingServiceOrActivity()
	{
		assertTrue( init( 1 ) );
		NativeGame.await( 1 );
		// From here binds for the billing action fail, and the second init is expected to answer
		// INIT_BILLING_NO.
		shadowOf( RuntimeEnvironment.getApplication() ).declareActionUnbindable( "com.android.vending.billing.InAppBillingService.BIND" );
		init( 2 );
		// Initialize with no activity and no view makes the third init return false and answer
		// INIT_BILLING_NO.
		new GoogleBilling().Initialize( null, null );
		assertFalse( init( 3 ) );
		assertEquals( asList( INIT_BILLING_YES, INIT_BILLING_NO, INIT_BILLING_NO ), NativeGame.await( 3 ) );
	}

	@Test
	public void loadSKUItemsReadsDetailsAndLeavesAnUnsignedOwnedItemUnpurchased()
	{
		// double_xp is owned in the store, yet the test expects it to read as unpurchased.
		m_store.setOwned( "double_xp", "" );
		assertEquals( asList( INIT_BILLING_YES, LOADSKUITEMS_ITEMS_YES ), initAndLoad() );
		assertEquals( "Double XP", getSkuTitle( "double_xp" ) );
		assertEquals( "Earn twice the experience", getSkuDescription( "double_xp" ) );
		assertEquals( "$1.99", getSkuPrice( "double_xp" ) );
		assertEquals( "double_xp", getSkuDetails( "double_xp" ) );
		assertEquals( "inapp", getSkuType( "double_xp" ) );
		assertFalse( isPurchased( "double_xp" ) );
	}

	@Test
	public void purchaseFailsUnpaidOrUnsignedAndAnswersAlreadyPurchasedOnceOwned()
	{
		initAndLoad();
		// On the first buy the screen answers cancelled, giving PURCHASE_FAIL. On the second it
		// answers paid and marks remove_ads owned, yet PURCHASE_FAIL is expected. On the third,
		// getBuyIntent answers 7 because the store owns the item.
		purchase( "remove_ads", 1, 3 );
		GameExample.answerBuyScreen( m_game.get() );
		m_store.setNextBuyPaid();
		purchase( "remove_ads", 1, 4 );
		GameExample.answerBuyScreen( m_game.get() );
		assertFalse( isPurchased( "remove_ads" ) );
		purchase( "remove_ads", 1, 5 );
		// Read without await, so the three codes are expected to arrive during the calls.
		assertEquals( asList( PURCHASE_FAIL, PURCHASE_FAIL, PURCHASE_ALREADY_PURCHASED ), NativeGame.s_codes.subList( 2, 5 ) );
		assertTrue( isPurchased( "remove_ads" ) );
	}

	@Test
	public void consumePurchaseCountsAnOwnedConsumableAndFailsAnUnownedOne() throws Exception
	{
		initAndLoad();
		// The returned JSON carries token-double_credits, so the first consume removes the item
		// from the store, and the second finds nothing and gets code 8.
		Purchase owned = new Purchase( m_store.setOwned( "double_credits", "" ) );
		consumePurchase( owned, 5 );
		NativeGame.await( 3 );
		consumePurchase( owned, 6 );
		assertEquals( asList( PURCHASE_SUCCESS, PURCHASE_FAIL ), NativeGame.await( 4 ).subList( 2, 4 ) );
		assertEquals( 1, getItemFromShopItemList( "double_credits" ).GetPurchased() );
	}

	@Test
	public void onDestroyUnbindsTheService()
	{
		initAndLoad();
		m_game.destroy();
		// Destroying the activity is expected to unbind exactly one connection.
		assertEquals( 1, shadowOf( RuntimeEnvironment.getApplication() ).getUnboundServiceConnections().size() );
	}
}
