/*
 * Drives the app's room, cue, scene and pet features end to end through the test harness and
 * checks what reaches the web views, the in-memory host and Android. Each test sends JSON requests
 * with call or send, plays the page side by answering the scripts the app hands to a web view, and
 * then reads the app's own fields, dialogs and preferences. Page scripts are matched by a fragment
 * of their text, and a count of scripts taken beforehand limits a search to scripts sent after an
 * action. Main-looper time and background work are advanced with idle, idleFor and await, so
 * assertions run only once delayed work has taken place.
 */
package cn.taldenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

/** The jobs that rest on the page assets: cues, rooms, the scene and the desktop pet. */
public class RoomTest extends Harness {
  /**
   * Cue settings: the duration range, an invalid kind, choosing a custom sound, how long the cue
   * player lives, and clearing it.
   */
  @Test public void cuesKeepTheirDurationAndCustomSound() throws Exception {
    // Every media source reports 500 ms, so the chosen file plays whatever its bytes are, and the
    // cue's life below comes from the configured 3 seconds, not from the file's own length.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    // 20 seconds is outside the range that the error message gives, which is 0.5 to 15.
    assertEquals("提示音时长为 0.5–15 秒", call("cue", "{\"kind\":\"start\",\"action\":\"duration\",\"value\":20}").getString("error"));
    assertEquals("提示音类型无效", call("cue", "{\"kind\":\"middle\",\"action\":\"duration\",\"value\":3}").getString("error"));
    // A valid duration comes back under data.start.seconds.
    assertEquals(3, call("cue", "{\"kind\":\"start\",\"action\":\"duration\",\"value\":3}").getJSONObject("data").getJSONObject("start").getDouble("seconds"), 0);
    File sound = File.createTempFile("cue", ".mp3");
    Files.write(sound.toPath(), new byte[]{7, 7, 7});
    // The request is sent without waiting, because select waits on the file picker; pick answers
    // the picker and reply then collects the answer by its id.
    String id = send("cue", "{\"kind\":\"start\",\"action\":\"select\"}");
    pick(sound);
    JSONObject start = reply(id).getJSONObject("data").getJSONObject("start");
    assertTrue(start.getBoolean("custom"));
    // The source becomes a native reference rather than the path of the temporary file.
    assertEquals("native:start", start.getString("source"));
    call("audio", "{\"action\":\"cue\",\"kind\":\"start\"}");
    // Playback reads from the app's own copy, cue-start in the files directory, which shows that
    // the chosen file was copied.
    assertEquals(DataSource.toDataSource(new File(activity.getFilesDir(), "cue-start").getPath()), shadowOf(service.audio.cue).getDataSource());
    // After 2900 ms the 3-second cue is still held; another 200 ms takes it to 3100 ms, past 3000,
    // and the player is dropped.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertNotNull(service.audio.cue);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertNull(service.audio.cue);
    assertFalse(call("cue", "{\"kind\":\"start\",\"action\":\"clear\"}").getJSONObject("data").getJSONObject("start").getBoolean("custom"));
  }

  /**
   * The room timer in a classroom runs on the host, blocks other online pages, and on leaving the
   * user is asked to confirm before the timer ends.
   */
  @Test public void classroomTimerGoesToTheHostAndLeavingEndsIt() throws Exception {
    login("ada");
    call("cloud", "{\"action\":\"open\",\"page\":\"classrooms\"}");
    load(workbench());
    // Opening classrooms injects the classroom UI asset into the workbench as a page script.
    assertNotNull(script(workbench(), new String(activity.getAssets().open("web/classroom-ui.js").readAllBytes()), 0));
    answer(workbench(), "(\"qlClassroom", "null");
    // The page reports that the user has joined and is not leaving, which puts the activity in
    // room mode.
    answer(workbench(), "]?.()", "{\"joined\":true,\"leaving\":false}");
    assertTrue(activity.room);
    assertNotNull(script(workbench(), new String(activity.getAssets().open("web/room-timer.js").readAllBytes()), 0));
    bundle();
    // The page's room intent starts a 1500-second pomodoro with a title, and the service then goes
    // to the foreground.
    answer(workbench(), "\"qlRoom", "{\"action\":\"start\",\"mode\":\"pomodoro\",\"workSeconds\":1500,\"title\":\"数学\"}");
    await(() -> service.foreground);
    // The title reaches the host and comes back in the snapshot as timer.project.title.
    assertEquals("数学", bundle().getJSONObject("snapshot").getJSONObject("timer").getJSONObject("project").getString("title"));
    // While a local timer runs, the exam page is refused.
    assertEquals("请先结束本机专注，再进入在线教室", call("cloud", "{\"action\":\"open\",\"page\":\"exam\"}").getString("error"));
    call("cloud", "{\"action\":\"open\",\"page\":\"classrooms\"}");
    load(workbench());
    answer(workbench(), "(\"qlClassroom", "null");
    // This time the page reports leaving, so the app asks the page for the timer's state before it
    // lets the user go.
    answer(workbench(), "]?.()", "{\"joined\":true,\"leaving\":true}");
    await(() -> script(workbench(), "(()=>{const uid=", 0) != null);
    // The page says its own timer is not active, so the app shows the still-focusing dialog; the
    // positive button is taken here.
    answer(workbench(), "(()=>{const uid=", "{\"active\":false}");
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("还在专注中", shadowOf(ask).getTitle());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming ends with the page's leave call, and the host holds exactly one finished record.
    await(() -> page(workbench()).scripts.stream().anyMatch(script -> script.endsWith("]?.leave?.()")));
    assertEquals(1, host.records.length());
  }

  /**
   * The immersive scene opens only in room mode, gets the preferences and task, changes its
   * background from the settings dialog, and closes itself when the account changes.
   */
  @Test public void sceneOpensInRoomModeWithItsSettings() throws Exception {
    login("ada");
    call("scene", "{\"action\":\"open\"}");
    // Without room mode the open request leaves the scene shut.
    assertFalse(activity.scene.opened());
    call("route", "{\"view\":\"workspace\",\"room\":true}");
    call("scene", "{\"action\":\"open\"}");
    assertTrue(activity.scene.opened());
    assertEquals("https://appassets.androidplatform.net/immersive.html", shadowOf(scene()).getLastLoadedUrl());
    load(scene());
    String update = script(scene(), "window.__sceneUpdate&&window.__sceneUpdate(", 0);
    // The JSON argument runs from the first '(' to just before the final ')'; the default
    // background is black.
    assertEquals("black", new JSONObject(update.substring(update.indexOf('(') + 1, update.length() - 1)).getJSONObject("preferences").getString("background"));
    JSONObject bare = new JSONObject(bundle().toString());
    // A stopwatch timer with no project gives an empty task string in the next update.
    bare.getJSONObject("snapshot").put("timer", new JSONObject().put("mode", "stopwatch").put("elapsedSeconds", 5));
    int before = page(scene()).scripts.size();
    activity.scene.update(bare);
    assertTrue(script(scene(), "window.__sceneUpdate&&window.__sceneUpdate(", before).contains("\"task\":\"\""));
    call("scene", "{\"action\":\"settings\"}");
    AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
    before = page(scene()).scripts.size();
    // The second radio button selects the stars background, and the update is pushed as soon as it
    // is clicked, with no confirm button needed.
    views(settings.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
    String stars = script(scene(), "window.__sceneUpdate&&window.__sceneUpdate(", before);
    assertTrue(stars.contains("\"background\":\"stars\""));
    // The neutral button opens the image picker; an 800×600 image comes back in the next update as
    // a JPEG data URL.
    settings.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    pick(NativeTest.image(800, 600));
    reply("scene-background");
    before = page(scene()).scripts.size();
    bundle();
    assertTrue(script(scene(), "window.__sceneUpdate&&window.__sceneUpdate(", before).contains("\"localImage\":\"data:image\\/jpeg;base64,"));
    ((MobileScene.SceneBridge) shadowOf(scene()).getJavascriptInterface("QingluScene")).close();
    // Closing through the page's bridge shuts the scene once the looper has run.
    idle();
    assertFalse(activity.scene.opened());
    call("scene", "{\"action\":\"open\"}");
    // Signing in as another account straight on the host and then refreshing the bundle closes the
    // scene that was reopened.
    RuntimeHost.rpc("login", new JSONObject().put("name", "bob").put("password", "pw"));
    load(scene());
    bundle();
    assertFalse(activity.scene.opened());
  }

  /**
   * The desktop pet: its overlay window, the state pushed on ready, the menu opening the app, and
   * a drag saving its position.
   */
  @Test public void desktopPetShowsWalksAndKeepsItsSpot() throws Exception {
    // Overlay permission is granted up front so that enabling the pet in preferences adds the
    // window.
    ShadowSettings.setCanDrawOverlays(true);
    call("command", "{\"action\":\"preferences\",\"args\":{\"desktopPet\":{\"enabled\":true,\"type\":\"cat\",\"frequency\":3}}}");
    bundle();
    OverlayWindows overlays = service.overlays;
    assertTrue(overlays.petAdded);
    assertEquals("https://appassets.androidplatform.net/pet.html", shadowOf(overlays.pet).getLastLoadedUrl());
    OverlayWindows.PetBridge bridge = (OverlayWindows.PetBridge) shadowOf(overlays.pet).getJavascriptInterface("PetNative");
    // The page's ready action triggers a state push that says the pet is enabled.
    bridge.action("ready");
    idle();
    assertTrue(script(overlays.pet, "window.__petState&&window.__petState(", 0).contains("\"enabled\":true"));
    // The menu action starts the study activity from the service.
    bridge.action("menu");
    idle();
    assertEquals(StudyActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    int x = overlays.pp.x, y = overlays.pp.y;
    // A drag from (100, 100) to (60, 70) moves the pet by −40 and −30, so the saved spot is x − 40
    // and y − 30, and pet-placed is set.
    overlays.pet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    overlays.pet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 70, 0));
    overlays.pet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 70, 0));
    SharedPreferences prefs = service.getSharedPreferences("native", 0);
    assertTrue(prefs.getBoolean("pet-placed", false));
    assertEquals(x - 40, prefs.getInt("pet-x", 0));
    assertEquals(y - 30, prefs.getInt("pet-y", 0));
  }
}
