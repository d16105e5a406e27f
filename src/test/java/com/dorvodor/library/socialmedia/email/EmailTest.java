/*
 * Checks that a posted mail reaches the activity as a chooser wrapping an ACTION_SEND intent with
 * recipient, subject, text and a file attachment, and that nothing starts once Initialize was
 * given null.
 */
package com.dorvodor.library.socialmedia.email;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.dorvodor.example.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class EmailTest
{
	@Test
	public void postEmailStartsAChooserWithTheMailAndItsAttachment()
	{
		GameActivity game = Robolectric.buildActivity( GameActivity.class ).setup().get();
		Email.postEmail( "player@example.com", "My score", "Look!", "/sdcard/shot.png" );
		// The next started activity is the chooser, and the mail itself is its EXTRA_INTENT.
		Intent send = shadowOf( game ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT, Intent.class );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "player@example.com", send.getStringArrayExtra( Intent.EXTRA_EMAIL )[0] );
		assertEquals( "My score", send.getStringExtra( Intent.EXTRA_SUBJECT ) );
		assertEquals( "Look!", send.getCharSequenceExtra( Intent.EXTRA_TEXT ).toString() );
		// A plain path is expected back as a file URI.
		assertEquals( Uri.parse( "file:///sdcard/shot.png" ), send.getParcelableExtra( Intent.EXTRA_STREAM, Uri.class ) );

		// An empty path is expected to add no attachment.
		Email.postEmail( "player@example.com", "My score", "Look!", "" );
		assertFalse( shadowOf( game ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT, Intent.class ).hasExtra( Intent.EXTRA_STREAM ) );
	}

	@Test
	public void postEmailBeforeInitializeStartsNothing()
	{
		new Email().Initialize( null );
		Email.postEmail( "player@example.com", "My score", "Look!", "" );
		assertNull( shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity() );
	}
}
