/*
 * Logs the given string at info level under the Echo tag and returns it unchanged.
 */
package com.norbevan.plugins.system;

import android.util.Log;

public class SystemSettings {
    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
