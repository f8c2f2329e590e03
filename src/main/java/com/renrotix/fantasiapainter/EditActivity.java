package com.renrotix.fantasiapainter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

/**
 * Accepts only ACTION_EDIT with a URI, forwards it to MainActivity, then closes.
 */
public class EditActivity extends Activity
{
	private static final String TAG = "FantasiaPainter";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The do/while(false) lets each failed check break out early; every path calls finish(),
		// so this activity never stays open.
		do 
        {
			// retrieve the intent
            Intent intent = getIntent();

            // ensure there is an intent
            if (intent == null) 
            {
                Log.d(TAG,"EditActivity, null intent!");
                finish();
                break;
            }

            // ensure the intent has an action
            String action = intent.getAction();
            if (action == null) 
            {
                Log.d(TAG,"EditActivity, null intent action!");
                finish();
                break;
            }

            // if not an edit intent, signal unsupported action, and finish
            if (!action.equals(Intent.ACTION_EDIT)) 
            {
                Log.d(TAG,"EditActivity, unsupported intent action: " + action);
                finish();
                break;
            }

            // take the URI and forward to the main activity
            Uri uri = intent.getData();
            if (uri == null) 
            {
                Log.d(TAG,"EditActivity, null intent uri!");
                finish();
                break;
            }

			Log.v(TAG,"EditActivity, forwarding intent to MainActivity.");
            // A new intent carries only the edit action and the URI; extras and flags of the
            // incoming intent are not passed on.
            intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.setData(uri);
            startActivity(intent);
            finish();

        } while (false);
    }
}
