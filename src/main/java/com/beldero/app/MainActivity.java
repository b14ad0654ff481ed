package com.beldero.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge is enabled before super.onCreate() builds the bridge and its WebView.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    // Orientation comes from a resource integer, so it can vary by resource qualifier.
    setRequestedOrientation(getResources().getInteger(R.integer.main_activity_orientation));
    // After super.onCreate() the bridge exists. Drop the WebView cache on each fresh process.
    WebView webView = getBridge().getWebView();
    if (webView != null) {
      webView.clearCache(true);
    }
  }
}
