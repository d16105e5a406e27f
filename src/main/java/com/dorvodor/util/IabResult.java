/*
 * Pairs a billing response code with a message; only code zero counts as success, and toString
 * shows the message with the code appended.
 */
package com.dorvodor.util;

public class IabResult
{
	private int m_response;
	private String m_message;

	public IabResult( int response, String message )
	{
		m_response = response;
		m_message = message + " (response: " + response + ")";
	}

	public int getResponse()
	{
		return m_response;
	}

	public boolean isSuccess()
	{
		return m_response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + m_message;
	}
}
