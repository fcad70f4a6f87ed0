package cn.taldenor.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script a web view is handed, with its callback, so a test can play the page. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  final List<ValueCallback<String>> callbacks = new ArrayList<>();

  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    callbacks.add(callback);
    super.evaluateJavascript(script, callback);
  }
}
