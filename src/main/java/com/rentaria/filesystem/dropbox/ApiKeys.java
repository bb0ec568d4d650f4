/*
 * Holds the Dropbox app key; the secret accessor throws IllegalStateException rather than
 * returning a secret.
 */
package com.rentaria.filesystem.dropbox;

public class ApiKeys
{
	public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static String getDropboxAppSecret()
	{
		throw new IllegalStateException("No app secret associated with application currently");
	}
}
