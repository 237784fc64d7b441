package com.norbevan.plugins.videocompression;

import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

/**
 * Registered under the name NorbevanVideoCompression; the web layer must call the plugin by that
 * name, not by the class name.
 */
@CapacitorPlugin(name = "NorbevanVideoCompression")
public class NorbevanVideoCompressionPlugin extends Plugin {

    // The log tag to be used for Logcat.
    private static final String TAG = "IONIC_PLUGIN";

    // This is the method that will be called directly from Ionic.
    @PluginMethod
    public void getCompressedResult(PluginCall call) throws IOException, InterruptedException {

      // The Ionic code passes a value named "inputPath". This is a String.
      // The "call.getString()" method gets that String and stores it here.
      String inputPath = call.getString("inputPath");

      // Resolve the given path against the external storage directory.
      String compressedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ inputPath;

        // No file is read or written here. The result is the external storage root joined with
        // inputPath, so "videos/a.mp4" yields root + "/videos/a.mp4". A missing inputPath is null
        // and becomes the text "null".
        JSObject result = new JSObject();

      // Send the resolved path back to Ionic under the name "compressedUrl".
      result.put("compressedUrl", compressedPath);

      // This sends a successful result back to the Ionic code.
      call.success(result);

    }

      /**
       * Log a message to Logcat.
       * @param msg The string message to log.
       */
      private void logMessage(final String msg) {
          // The message is prefixed with the class name.
          Log.d(TAG, NorbevanVideoCompressionPlugin.class.getSimpleName() + ": " + msg);
      }
  }
