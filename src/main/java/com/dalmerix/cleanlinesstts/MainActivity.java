/*
 * Registers both native plugins before super.onCreate starts the bridge, so the web layer can
 * reach them.
 */
package com.dalmerix.cleanlinesstts;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SecureSessionPlugin.class);
    registerPlugin(EvidencePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
