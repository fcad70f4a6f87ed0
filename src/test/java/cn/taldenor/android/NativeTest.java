/*
 * Robolectric tests, built on Harness, that drive the QingluNative bridge for actions the app
 * carries out itself. They check the results on the activity's window, orientation, stored files,
 * started intents and dialogs. File pickers are answered with pick() after send(), so a reply is
 * awaited only once the picked file has been handled. Per-user files are named after the signed-in
 * id, which is 1001 after login. The last tests follow what the back key closes and what a
 * configuration change restores.
 */
package cn.taldenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that run in the app's own code: window, route, settings, files, inline pages, back. */
public class NativeTest extends Harness {
  /**
   * True while the window keeps the screen on.
   */
  boolean screenKeptOn() { return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0; }

  /**
   * A blank RGB PNG of the given size in a temporary file, used both as a picked file and as page
   * data.
   */
  static File image(int width, int height) throws Exception {
    File file = File.createTempFile("image", ".png");
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  @Test public void windowControlsToggleAndAnswerTheirState() throws Exception {
    // Fullscreen answers true and also tells the page through __qlFullscreen(true).
    assertTrue(call("window", "{\"action\":\"fullscreen\"}").getBoolean("data"));
    assertTrue(script(activity.web, "window.__qlFullscreen&&window.__qlFullscreen(true)", 0) != null);
    // Each pin flips keep-screen-on and answers the new state: first true, then false.
    assertTrue(call("window", "{\"action\":\"pin\"}").getBoolean("data"));
    assertTrue(screenKeptOn());
    assertFalse(call("window", "{\"action\":\"pin\"}").getBoolean("data"));
    assertFalse(screenKeptOn());
    // game-fullscreen answers true, and shrink then answers false.
    assertTrue(call("window", "{\"action\":\"game-fullscreen\"}").getBoolean("data"));
    assertFalse(call("window", "{\"action\":\"shrink\"}").getBoolean("data"));
    // Minimize sends the task to the back rather than finishing it.
    call("window", "{\"action\":\"minimize\"}");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test public void routeSavesThePageAndEntersRoomModeOnlyInRooms() throws Exception {
    // The room flag counts only on the workspace view, so today with room true leaves room mode
    // off.
    call("route", "{\"view\":\"today\",\"room\":true}");
    assertFalse(activity.room);
    // Room mode keeps the screen on and locks landscape; leaving it returns to portrait.
    call("route", "{\"view\":\"workspace\",\"room\":true}");
    assertTrue(activity.room);
    assertTrue(screenKeptOn());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    call("route", "{\"view\":\"profile\"}");
    assertFalse(activity.room);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // A new activity and service must still report profile as the last page, so the route is saved
    // rather than held in the first activity's memory.
    close();
    launch();
    assertEquals("profile", call("mobile", "{}").getJSONObject("data").getString("lastPage"));
  }

  @Test public void mobileSettingsKeepOnlyTheirOwnValues() throws Exception {
    // A save answers the stored values. startPage workspace and focusMusic are kept, and
    // mobileOnboarded reads false here even though the request sets it.
    JSONObject saved = call("mobile", "{\"action\":\"save\",\"startPage\":\"workspace\",\"focusMusic\":true,\"mobileOnboarded\":true}").getJSONObject("data");
    assertEquals("workspace", saved.getString("startPage"));
    assertTrue(saved.getBoolean("focusMusic"));
    assertFalse(saved.getBoolean("mobileOnboarded"));
    // An admin start page is not accepted, which leaves workspace; mobileOnboarded now reads true.
    JSONObject kept = call("mobile", "{\"action\":\"save\",\"startPage\":\"admin\"}").getJSONObject("data");
    assertEquals("workspace", kept.getString("startPage"));
    assertTrue(kept.getBoolean("mobileOnboarded"));
    // Clearing the cache answers true.
    assertTrue(call("mobile", "{\"action\":\"clear-cache\"}").getBoolean("data"));
  }

  @Test public void guidePermissionsAndExternalPagesOpenTheirScreens() throws Exception {
    // The guide's positive button opens the workbench on /help.
    call("guide", "{}");
    AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
    guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> activity.workbench.opened());
    assertEquals("/help", activity.workbench.savedPath());
    // The notifications kind asks for the runtime permission. The overlay kind opens the system
    // overlay settings, and an external page opens as a started activity with a fixed address.
    call("permission", "{\"kind\":\"notifications\"}");
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    call("permission", "{\"kind\":\"overlay\"}");
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    call("external", "{\"page\":\"tools\"}");
    assertEquals("https://www.vendor.example/tools", shadowOf(activity).getNextStartedActivity().getDataString());
    // With activity checks on, starting an activity that nothing resolves fails, so the account
    // page must show a new dialog instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    call("external", "{\"page\":\"account\"}");
    assertTrue(ShadowDialog.getLatestDialog() != guide && ShadowDialog.getLatestDialog().isShowing());
  }

  @Test public void backgroundIsShrunkToAJpegPerUser() throws Exception {
    login("ada");
    // With no background saved, the answer is null.
    assertTrue(call("background", "{}").isNull("data"));
    String id = send("background", "{\"action\":\"select\"}");
    // The picker asks for images. The stored file is a JPEG named for user 1001 and is decoded
    // here for its bounds only.
    assertEquals("image/*", pick(image(6000, 3000)).getType());
    assertTrue(reply(id).getString("data").startsWith("data:image/jpeg;base64,"));
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(new File(activity.getFilesDir(), "background-1001.jpg").getPath(), bounds);
    // 6000 by 3000 pixels are stored 1500 wide, a quarter of the width.
    assertEquals(1500, bounds.outWidth);
    // Clearing answers null and leaves no background.
    assertTrue(call("background", "{\"action\":\"clear\"}").isNull("data"));
    assertTrue(call("background", "{}").isNull("data"));
  }

  @Test public void aLegacyBackgroundMovesOnceToTheFirstUser() throws Exception {
    // This background file has no user in its name. Its two bytes 9, 9 encode as CQk=.
    Files.write(new File(activity.getFilesDir(), "background.jpg").toPath(), new byte[]{9, 9});
    login("ada");
    assertEquals("data:image/jpeg;base64,CQk=", call("background", "{}").getString("data"));
    // A second account gets nothing, so the old file went to the first user only.
    call("command", "{\"action\":\"login\",\"args\":{\"name\":\"bob\",\"password\":\"pw\"}}");
    bundle();
    assertTrue(call("background", "{}").isNull("data"));
  }

  @Test public void localMusicIsCopiedPerUserAndBecomesTheSource() throws Exception {
    login("ada");
    // An empty picked file is refused with an error reply.
    File empty = File.createTempFile("empty", ".mp3");
    String id = send("music", "{\"action\":\"select\"}");
    assertEquals("audio/*", pick(empty).getType());
    assertEquals("所选音频为空", reply(id).getString("error"));
    // Four bytes are copied to music-1001, and the audio uses the local copy until the library is
    // chosen.
    File song = File.createTempFile("song", ".mp3");
    Files.write(song.toPath(), new byte[]{1, 2, 3, 4});
    id = send("music", "{\"action\":\"select\"}");
    pick(song);
    assertTrue(reply(id).getBoolean("ok"));
    assertTrue(service.audio.localSource());
    assertEquals(4, new File(activity.getFilesDir(), "music-1001").length());
    call("music", "{\"action\":\"library\"}");
    assertFalse(service.audio.localSource());
  }

  @Test public void reportImageIsCheckedAndWrittenToTheChosenDocument() throws Exception {
    // A 1080 by 1440 PNG is sent as a data URL. A 100 by 100 image fails the size check, and a
    // JPEG URL is not accepted as a PNG.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Files.copy(image(1080, 1440).toPath(), png);
    String url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    ByteArrayOutputStream small = new ByteArrayOutputStream();
    Files.copy(image(100, 100).toPath(), small);
    assertEquals("图片尺寸无效", call("saveImage", new JSONObject().put("png", "data:image/png;base64," + Base64.encodeToString(small.toByteArray(), Base64.NO_WRAP)).toString()).getString("error"));
    assertEquals("分享图片无效", call("saveImage", "{\"png\":\"data:image/jpeg;base64,AAAA\"}").getString("error"));
    // While the first save waits for its picker, a second save is refused.
    String id = send("saveImage", new JSONObject().put("png", url).toString());
    assertEquals("请先完成当前文件选择", call("saveImage", new JSONObject().put("png", url).toString()).getString("error"));
    File target = File.createTempFile("report", ".png");
    // The chosen document receives exactly the PNG bytes sent.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(target).getAction());
    assertTrue(reply(id).getBoolean("ok"));
    assertTrue(java.util.Arrays.equals(png.toByteArray(), Files.readAllBytes(target.toPath())));
  }

  @Test public void aResultAfterAnAccountSwitchIsRefused() throws Exception {
    // Switching account while the export picker is open makes the late result fail with an error.
    login("ada");
    String id = send("exportData", "{}");
    call("command", "{\"action\":\"login\",\"args\":{\"name\":\"bob\",\"password\":\"pw\"}}");
    bundle();
    pick(File.createTempFile("export", ".json"));
    assertEquals("账号已切换，请重新选择文件", reply(id).getString("error"));
  }

  @Test public void inlineCommunityOpensInABoxClampedToTheWebView() throws Exception {
    // The box is the root's last child. The y of -5 becomes a top margin of 0, and the left margin
    // of 100 is kept.
    assertTrue(call("inline-community", "{\"action\":\"open\",\"x\":100,\"y\":-5,\"width\":500,\"height\":300}").getBoolean("ok"));
    assertTrue(activity.workbench.inline());
    View box = activity.root.getChildAt(activity.root.getChildCount() - 1);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
    // Robolectric's web view has no size, so the box is clamped to nothing and hidden.
    assertEquals(0, params.width);
    assertEquals(0, params.topMargin);
    assertEquals(100, params.leftMargin);
    assertEquals(View.GONE, box.getVisibility());
    // A layout call moves the box, and closing it closes the workbench.
    call("inline-community", "{\"action\":\"layout\",\"x\":7,\"y\":9,\"width\":50,\"height\":50}");
    assertEquals(9, ((FrameLayout.LayoutParams) box.getLayoutParams()).topMargin);
    call("inline-community", "{\"action\":\"close\"}");
    assertFalse(activity.workbench.opened());
  }

  @Test public void backGoesInItsOrder() throws Exception {
    // With nothing open, back asks the page through __androidBack?; answering false sends the task
    // to the back.
    activity.handleBack();
    answer(activity.web, "__androidBack?", "false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    // In a room, back closes the scene first, then the workbench.
    call("route", "{\"view\":\"workspace\",\"room\":true}");
    call("scene", "{\"action\":\"open\"}");
    activity.handleBack();
    assertFalse(activity.scene.opened());
    activity.workbench.open("help", "help");
    reply("help");
    activity.handleBack();
    assertFalse(activity.workbench.opened());
    // While the summary surface is up, back goes straight to the page as the next script.
    call("summary-surface", "{\"visible\":true}");
    int before = page(activity.web).scripts.size();
    activity.handleBack();
    assertEquals("window.__androidBack&&window.__androidBack()", page(activity.web).scripts.get(before));
  }

  @Test public void routeSceneAndWorkbenchComeBackAfterRecreation() throws Exception {
    login("ada");
    call("route", "{\"view\":\"workspace\",\"room\":true}");
    call("cloud", "{\"action\":\"open\",\"page\":\"growth\"}");
    // After recreation the workbench starts closed. The next bundle reopens it at /space, and the
    // view comes back as restoredView workspace.
    controller.recreate();
    activity = controller.get();
    assertFalse(activity.workbench.opened());
    bundle();
    await(() -> activity.workbench.opened());
    assertEquals("/space", activity.workbench.savedPath());
    assertEquals("workspace", call("mobile", "{}").getJSONObject("data").getString("restoredView"));
  }
}
