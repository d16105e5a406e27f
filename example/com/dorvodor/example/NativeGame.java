// Stand-in for the game's native (C++) side: a Robolectric shadow that records and prints each code GoogleBilling hands it.
package com.dorvodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvodor.library.inappstore.GoogleBilling;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these methods in place of GoogleBilling's methods of the same signature.
 */
@Implements( GoogleBilling.class )
public class NativeGame
{
	/**
	 * Static and never cleared here; each test clears it first.
	 */
	public static final List<Integer> s_codes = new ArrayList<Integer>();

	@Implementation
	protected static void nativeActionFinished( long nativeContext, int code )
	{
		System.out.println( "nativeActionFinished( " + nativeContext + ", " + code + " )" );
		s_codes.add( code );
	}

	// Runs the main thread's queue until count codes have come back, for 5 s at most
	public static List<Integer> await( int count )
	{
		// 500 tries of 10 ms; the list comes back even if count was not reached.
		for( int tries = 0; tries < 500 && s_codes.size() < count; ++tries )
		{
			LockSupport.parkNanos( 10000000 );
			shadowOf( Looper.getMainLooper() ).idle();
		}
		return s_codes;
	}
}
