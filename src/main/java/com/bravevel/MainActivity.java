/*
 * Starts the app as a Capacitor bridge activity and adds no behavior of its own.
 */
package com.bravevel;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
