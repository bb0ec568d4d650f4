/*
 * Lets a test inject the body of onCreate. A creator set through the static setter runs once, on
 * the next TestActivity created, and is then cleared.
 */
package com.rentaria.fiberizer.test;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
		
	public static interface ContentCreator {
		void onCreate(TestActivity activity, Bundle savedInstanceState);
	}
	
	private static ContentCreator contentCreator;
	
	public static void setOneTimeContentCreator(ContentCreator contentCreator) {
		TestActivity.contentCreator = contentCreator;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);                
        if(contentCreator != null) {
        	contentCreator.onCreate(this, savedInstanceState);
        	// Clearing the creator here keeps a recreated activity from running it again.
        	contentCreator = null;
        }
    }
}
