package cn.taldenor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.StudyHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts the app as Android does, against the stand-ins, and talks to it as its page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  static StudyHost host;
  ActivityController<StudyActivity> controller;
  StudyActivity activity;
  StudyService service;
  int serial;

  @Before public void launch() throws Exception {
    host = StudyHost.start();
    host.reset();
    controller = Robolectric.buildActivity(StudyActivity.class).setup();
    activity = controller.get();
    // Robolectric records the activity's startService; this creates the service as Android would.
    service = Robolectric.buildService(StudyService.class).create().get();
    await(() -> activity.lastBundle != null);
  }

  @After public void close() {
    if (StudyActivity.current != null) StudyActivity.current.finish();
    controller.pause().stop().destroy();
    service.onDestroy();
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void await(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      idle();
      try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) found.addAll(views(((ViewGroup) view).getChildAt(index), type));
    return found;
  }

  /** The workbench's web view, or null while it is closed. */
  WebView workbench() {
    for (WebView web : views(activity.root, WebView.class)) if (web != activity.web && !web.equals(scene())) return web;
    return null;
  }

  WebView scene() { return activity.scene.web; }

  /** Plays the page load that Robolectric's web view leaves out: started, then finished. */
  static void load(WebView web) {
    String url = shadowOf(web).getLastLoadedUrl();
    shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, url);
  }

  static PageShadow page(WebView web) { return Shadow.extract(web); }

  /** The first script handed to web that starts with prefix and comes after index from, or null. */
  static String script(WebView web, String prefix, int from) {
    PageShadow page = page(web);
    for (int index = from; index < page.scripts.size(); index++)
      if (page.scripts.get(index).startsWith(prefix)) return page.scripts.get(index);
    return null;
  }

  /** Answers, as the page would, the newest script handed to web that contains part. */
  static void answer(WebView web, String part, String value) {
    PageShadow page = page(web);
    for (int index = page.scripts.size() - 1; index >= 0; index--)
      if (page.scripts.get(index).contains(part)) { page.callbacks.get(index).onReceiveValue(value); return; }
    throw new AssertionError("no script with " + part);
  }

  String send(String action, String json) {
    String id = "t" + (++serial);
    ((StudyActivity.NativeBridge) shadowOf(activity.web).getJavascriptInterface("QingluNative")).request(id, action, json);
    return id;
  }

  /** How the activity's reply to id begins. */
  static String replyPrefix(String id) { return "window.__qlReply&&window.__qlReply(" + JSONObject.quote(id) + ","; }

  /** The page's reply to id: {ok, data|error}. */
  JSONObject reply(String id) throws Exception {
    String prefix = replyPrefix(id);
    await(() -> script(activity.web, prefix, 0) != null);
    String found = script(activity.web, prefix, 0);
    return new JSONObject(found.substring(prefix.length(), found.length() - 1));
  }

  JSONObject call(String action, String json) throws Exception { return reply(send(action, json)); }

  /** Waits for the service's next snapshot to reach the activity. */
  JSONObject bundle() {
    JSONObject before = activity.lastBundle;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    await(() -> activity.lastBundle != before);
    return activity.lastBundle;
  }

  void login(String name) throws Exception {
    call("command", "{\"action\":\"login\",\"args\":{\"name\":\"" + name + "\",\"password\":\"pw\"}}");
    bundle();
  }

  /** Answers the open document picker with file, as the user would. */
  Intent pick(File file) {
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    activity.onActivityResult(501, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    return picker;
  }
}
