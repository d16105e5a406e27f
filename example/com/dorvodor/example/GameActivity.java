/*
 * Hosts the game on a GL surface view and ties the billing and mail helpers to this activity;
 * activity results go to billing first, and billing is shut down as the activity is destroyed.
 */
package com.dorvodor.example;

import android.content.Intent;
import android.os.Bundle;

import com.dorvodor.library.inappstore.GoogleBilling;
import com.dorvodor.library.socialmedia.email.Email;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

// The game's activity: sets up the shop and mail as the cocos2d-x host does
public class GameActivity extends Cocos2dxActivity
{
	private GoogleBilling m_googleBilling = new GoogleBilling();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView( this );
		setContentView( glSurfaceView );
		// Billing gets the view that setContentView has just installed.
		m_googleBilling.Initialize( this, glSurfaceView );
		new Email().Initialize( this );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// A false return means billing did not claim this result, so the superclass handles it.
		if( !m_googleBilling.onActivityResult( requestCode, resultCode, data ) )
		{
			super.onActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	protected void onDestroy()
	{
		GoogleBilling.onDestroy();
		super.onDestroy();
	}
}
