/*
 * Holds one catalogue product: its store ID, whether it is consumable, and a purchased count that
 * serves as an owned flag for permanent items and as a tally for consumable ones.
 */
package com.dorvodor.library.inappstore;

public class ShopItem 
{
	private String 	m_productID;
    private boolean m_consumable;
    private int 	m_purchased;
    
    ShopItem()
    {
    	this.SetProductID( "" );
    	this.SetConsumable( false );
    	this.SetPurchased( 0 );
    }
    
    public boolean IsConsumable() 
    {
    	return m_consumable;
    }

	public void SetConsumable( boolean consumable ) 
	{
		this.m_consumable = consumable;
	}

	public String GetProductID() 
	{
		return m_productID;
	}

	public void SetProductID( String productID ) 
	{
		this.m_productID = productID;
	}

	public int GetPurchased() 
	{
		return m_purchased;
	}

	public void SetPurchased( int purchased ) 
	{
		this.m_purchased = purchased;
	}
}
