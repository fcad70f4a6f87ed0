package cn.taldenor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Starts the app under Robolectric against the stand-ins, sends the bridge requests given in
 * -Drun.requests (a JSON array of [action, json] pairs) through QingluNative, answers a document
 * picker with -Drun.file, and prints what the activity hands its page and the intents it starts.
 */
public class AppRun extends Harness {
  @Test public void run() throws Exception {
    JSONArray requests = new JSONArray(System.getProperty("run.requests", "[]"));
    PageShadow page = page(activity.web);
    System.out.println("loaded: " + shadowOf(activity.web).getLastLoadedUrl());
    int printed = 0;
    for (int index = 0; index < requests.length(); index++) {
      JSONArray request = requests.getJSONArray(index);
      String id = send(request.getString(0), request.get(1).toString());
      String prefix = replyPrefix(id);
      for (long end = System.currentTimeMillis() + 15000; script(activity.web, prefix, 0) == null && System.currentTimeMillis() < end; ) {
        if (activity.pendingId != null && System.getProperty("run.file") != null) {
          Intent picker = pick(new File(System.getProperty("run.file")));
          System.out.println("picker: " + picker + " answered with " + System.getProperty("run.file"));
        }
        bundle();
      }
      for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
        System.out.println("intent: " + started + " " + started.getExtras());
      for (; printed < page.scripts.size(); printed++) System.out.println("page: " + page.scripts.get(printed));
    }
  }
}
