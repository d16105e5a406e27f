package com.dorvodor.library.socialmedia.email;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

// A 'helper' library for the communication with the native
// email apps
public class Email
{
	/**
	 * Static so postEmail, being static, can reach it; any Email instance's Initialize replaces it
	 * for every caller.
	 */
	private static Cocos2dxActivity m_activity = null;
	
	public void Initialize(Cocos2dxActivity activity)
	{
		m_activity = activity;
	}
	
	/**
     * @brief post a email with the attached file to the passed in email address
     */
	public static void postEmail(String address, String subject, String text, String attachedFile)
	{
		// Initialization check
		if (m_activity == null)
		{
			// Logs and returns without sending until Initialize has been called.
			Log.e("Email", "Email not initialized, aborting postEmail");
		}
		else
		{
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(text);
			
			// The chooser lists only apps that handle this intent; with none, startActivity throws
			// ActivityNotFoundException, caught below.
			Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL,new String[]{address});
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, builder);
			
			// attachedFile must not be null or this throws; an empty string means no attachment.
			if (!attachedFile.isEmpty())
			{
				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachedFile)));
			}
			
			// Launch an Intent for email to pick an email app to send
			try
			{ 
				m_activity.startActivity(Intent.createChooser(email, "Choose an email client from...")); 
			}
            catch(ActivityNotFoundException ex)
            {
                Log.e("Email", "Failed to send email to Email app!");
            }
		}
	}
}
