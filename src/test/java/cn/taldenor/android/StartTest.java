/*
 * Checks that launching the activity starts the study service and that its web client serves the
 * app's pages from bundled assets under StudyActivity.ORIGIN, with 404 for unknown or escaping
 * paths and no interception elsewhere.
 */
package cn.taldenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class StartTest extends Harness {
  /**
   * Builds a minimal main-frame GET request for the URL and hands it to the activity web view's
   * client, returning whatever that client serves.
   */
  static WebResourceResponse fetch(StudyActivity activity, String url) {
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request);
  }

  @Test public void startsTheServiceAndServesThePageFromAssets() throws Exception {
    assertEquals(StudyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    assertEquals("1.2.2", ((StudyActivity.NativeBridge) shadowOf(activity.web).getJavascriptInterface("QingluNative")).version());
    // The first load is index.html under the asset origin.
    assertEquals(StudyActivity.ORIGIN + "/index.html", shadowOf(activity.web).getLastLoadedUrl());
    WebResourceResponse page = fetch(activity, StudyActivity.ORIGIN + "/index.html");
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("QingluNative.request"));
    // A file at the origin root such as room-timer.js is found and typed by its extension.
    assertEquals("application/javascript", fetch(activity, StudyActivity.ORIGIN + "/room-timer.js").getMimeType());
    assertEquals(404, fetch(activity, StudyActivity.ORIGIN + "/missing.html").getStatusCode());
    // A path with .. is refused even though it would resolve to index.html.
    assertEquals(404, fetch(activity, StudyActivity.ORIGIN + "/web/../index.html").getStatusCode());
    // A null response means the request is not intercepted and the web view loads that URL itself.
    assertEquals(null, fetch(activity, "https://studyhub.example/help"));
  }
}
