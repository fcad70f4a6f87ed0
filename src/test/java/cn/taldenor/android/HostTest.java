package cn.taldenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;

/** The jobs that rest on the host: requests, live bundles, focus, export, finishing, the clock. */
public class HostTest extends Harness {
  @Test public void forwardsCommandsAndKeepsItsRules() throws Exception {
    login("ada");
    JSONObject started = call("command", "{\"action\":\"timer.start\",\"args\":{\"title\":\"数学\",\"workSeconds\":600}}");
    assertEquals("数学", started.getJSONObject("data").getJSONObject("project").getString("title"));
    assertEquals(600, started.getJSONObject("data").getInt("remainingSeconds"));
    // A second start while the first timer runs is refused by the host.
    assertEquals("已有进行中的专注", call("command", "{\"action\":\"timer.start\"}").getString("error"));
    // The signed-in account's id is 1001, which the later per-user checks expect.
    assertEquals(1001, call("snapshot", "{}").getJSONObject("data").getJSONObject("user").getInt("id"));
    // web.auth and room.finish are both refused with the same out-of-scope error.
    assertEquals("请求不在许可范围", call("command", "{\"action\":\"web.auth\"}").getString("error"));
    assertEquals("请求不在许可范围", call("room.finish", "{}").getString("error"));
    // An unknown action and JSON that does not parse both come back as ok false.
    assertFalse(call("command", "{\"action\":\"no.such\"}").getBoolean("ok"));
    assertFalse(call("command", "{bad").getBoolean("ok"));
    // An id of 81 characters must get no reply. The snapshot call after it serves as a wait, so
    // the null check means the long id was dropped rather than still pending.
    String id = "x".repeat(81);
    ((StudyActivity.NativeBridge) shadowOf(activity.web).getJavascriptInterface("QingluNative")).request(id, "snapshot", "{}");
    call("snapshot", "{}");
    assertNull(script(activity.web, replyPrefix(id), 0));
    call("command", "{\"action\":\"timer.finish\"}");
    // A running room clock blocks starting the native timer.
    service.setExternalClock(new JSONObject().put("active", true));
    assertEquals("请先暂停或结束专属教室中的专注", call("command", "{\"action\":\"timer.start\"}").getString("error"));
    // null clears the room clock again, so the later steps run without it.
    service.setExternalClock(null);
    activity.workbench.open("help", "help");
    reply("help");
    assertTrue(activity.workbench.opened());
    // Logging out closes an open workbench and clears the host's user.
    assertTrue(call("command", "{\"action\":\"logout\"}").getBoolean("ok"));
    assertFalse(activity.workbench.opened());
    assertTrue(host.user == null);
  }

  @Test public void opensOnlyShareLinksForAnUpdateDownload() throws Exception {
    // With no release offered by the host, download is refused.
    assertEquals("请在升级页面下载安装包", call("updates", "{\"action\":\"download\"}").getString("error"));
    host.release = new JSONObject().put("kind", "browser").put("url", "https://pan.example.com/s/1");
    // A browser release that links to another host is refused, while the share link set next is
    // accepted and opened.
    assertEquals("下载链接无效", call("updates", "{\"action\":\"download\"}").getString("error"));
    host.release.put("url", "https://pan.quark.cn/s/abc");
    assertTrue(call("updates", "{\"action\":\"download\"}").getBoolean("data"));
    // The accepted link leaves the app as the data of a started activity.
    assertEquals("https://pan.quark.cn/s/abc", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void bundlesReachThePageWithTheFrameRateCapped() throws Exception {
    // The preference is stored as 60, but the bundle must carry at most 30.
    call("command", "{\"action\":\"preferences\",\"args\":{\"roomFrameRate\":60}}");
    login("ada");
    assertEquals(1001, activity.userId());
    assertEquals(1001, service.audio.owner);
    // This is the newest bundle script; its JSON lies between the first '(' and the closing ')'.
    String page = page(activity.web).scripts.stream().filter(s -> s.startsWith("window.__qlBundle")).reduce((a, b) -> b).get();
    JSONObject bundle = new JSONObject(page.substring(page.indexOf('(') + 1, page.length() - 1));
    assertEquals("ada", bundle.getJSONObject("snapshot").getJSONObject("user").getString("name"));
    assertTrue(bundle.getJSONObject("snapshot").getJSONObject("preferences").getInt("roomFrameRate") <= 30);
    // While the activity is paused, the next snapshot must not be handed to the page.
    controller.pause();
    int before = page(activity.web).scripts.size();
    bundle();
    assertNull(script(activity.web, "window.__qlBundle", before));
    // Events are cleared first, so only the resume sent by this resume can satisfy the wait.
    host.events.clear();
    controller.resume();
    await(() -> host.events.contains("resume"));
  }

  @Test public void holdsTheForegroundWhileFocusRuns() throws Exception {
    login("ada");
    // Starting the timer promotes the service, using the app's notification icon.
    call("command", "{\"action\":\"timer.start\"}");
    assertTrue(service.foreground);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
    // The next bundle still has a running timer, so the foreground stays.
    bundle();
    assertTrue(service.foreground);
    call("command", "{\"action\":\"timer.finish\"}");
    // With the timer finished, the next bundle carries none, and the foreground is dropped.
    bundle();
    assertFalse(service.foreground);
  }

  @Test public void exportsTheHostsDataToTheChosenDocument() throws Exception {
    login("ada");
    call("command", "{\"action\":\"timer.start\",\"args\":{\"title\":\"英语\"}}");
    call("command", "{\"action\":\"timer.finish\"}");
    File target = File.createTempFile("export", ".json");
    // The export request stays open while the picker waits. A second export is refused meanwhile,
    // and the first reply comes only after the file is picked.
    String id = send("exportData", "{}");
    assertEquals("请先完成当前文件选择", call("exportData", "{}").getString("error"));
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(target).getAction());
    assertTrue(reply(id).getBoolean("ok"));
    JSONObject exported = new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    // The record finished above is the first one exported.
    assertEquals("英语", exported.getJSONArray("records").getJSONObject(0).getString("title"));
  }

  @Test public void finishesARoomAndRaisesTheSummarySurface() throws Exception {
    login("ada");
    String timer = call("command", "{\"action\":\"timer.start\",\"args\":{\"mode\":\"stopwatch\"}}").getJSONObject("data").getString("id");
    // Finishing the room returns its timer id and adds one record; finishing it again is refused.
    JSONObject finished = call("finish-room", "{\"timerId\":\"" + timer + "\"}");
    assertEquals(timer, finished.getJSONObject("data").getString("timerId"));
    assertEquals(1, host.records.length());
    assertEquals("该专注已结束", call("finish-room", "{\"timerId\":\"" + timer + "\"}").getString("error"));
    // summary-surface sets the activity's flag both ways.
    assertTrue(call("summary-surface", "{\"visible\":true}").getBoolean("ok"));
    assertTrue(activity.summarySurface);
    assertTrue(call("summary-surface", "{\"visible\":false}").getBoolean("ok"));
    assertFalse(activity.summarySurface);
  }

  @Test public void showsTheFloatingClockWhileHiddenAndOpensTheAppOnADoubleTap() throws Exception {
    // Grants overlay permission so the floating clock may be added.
    ShadowSettings.setCanDrawOverlays(true);
    login("ada");
    call("command", "{\"action\":\"timer.start\",\"args\":{\"title\":\"物理\",\"workSeconds\":1530}}");
    // Pausing hides the app. With the timer running, the next bundle makes the overlay show the
    // clock and the task.
    controller.pause();
    assertTrue(bundle().getBoolean("floatEligible"));
    assertTrue(service.overlays.floatAdded);
    assertEquals("00:25", service.overlays.clock.getText().toString());
    assertEquals("物理", service.overlays.task.getText().toString());
    // Two down-up pairs at the same point count as a double tap, which starts StudyActivity from
    // the service.
    for (int tap = 0; tap < 2; tap++) {
      service.overlays.floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
      service.overlays.floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }
    Intent opened = shadowOf(service).getNextStartedActivity();
    assertEquals(StudyActivity.class.getName(), opened.getComponent().getClassName());
    call("command", "{\"action\":\"timer.finish\"}");
    // With no timer left, the next bundle is not float-eligible and the overlay is removed.
    controller.pause();
    bundle();
    assertFalse(service.overlays.floatAdded);
  }
}
