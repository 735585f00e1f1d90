/*
 * Registers the KiyaAuth plugin before the bridge starts so the web layer can call it.
 */
package com.sysara.equb;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(KiyaAuthPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
