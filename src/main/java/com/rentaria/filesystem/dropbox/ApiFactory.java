/*
 * Builds a Dropbox API client by wrapping an app key pair and an access type in an Android auth
 * session.
 */
package com.rentaria.filesystem.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class ApiFactory
{
	public static DropboxAPI<AndroidAuthSession> makeDropboxAPI(String appKey, String appSecret, Session.AccessType accessType)
	{
		// These checks run only when Java assertions are enabled.
		assert appKey != null;
		assert appSecret != null;
		assert accessType != null;
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
		AndroidAuthSession session = new AndroidAuthSession(appKeys, accessType);
		return new DropboxAPI<AndroidAuthSession>(session);
	}
}
