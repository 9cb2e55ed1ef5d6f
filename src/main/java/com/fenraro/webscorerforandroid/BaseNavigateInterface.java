/*
 * Navigation contract: start an activity from an intent, or start a class with extras, optionally
 * finishing the current one.
 */
package com.fenraro.webscorerforandroid;

import android.content.Intent;

import java.util.HashMap;

public interface BaseNavigateInterface {

    void startActivity(Intent intent) ;
    void startNonResumableActivity(Class<?> cls, HashMap<String, Object> extras, boolean finishCurrentActivity);

}
