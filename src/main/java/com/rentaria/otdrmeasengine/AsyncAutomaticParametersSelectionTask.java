/*
 * Runs OtdrMeasEngine's automatic parameter selection off the calling thread; any exception is
 * logged and becomes a null result, so a null reaching onPostExecute means the selection failed.
 */
package com.rentaria.otdrmeasengine;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncAutomaticParametersSelectionTask extends AsyncTask<Void, Void, OtdrMeasEngine.SettingAutomaticParametersResult> {

    @Override
    protected OtdrMeasEngine.SettingAutomaticParametersResult doInBackground(Void... voids) {
        try {
            return OtdrMeasEngine.selectParametersAutomatically();
        } catch (Exception e) {
            Log.e("Fiberizer", "OtdrMeasEngine.selectParametersAutomatically() failed", e);
            return null;
        }
    }
}
