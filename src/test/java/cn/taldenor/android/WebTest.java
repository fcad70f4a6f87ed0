/*
 * Exercises the features that reach the HTTPS servers and the host over real sockets: workbench
 * pages with a session cookie, the music library and noises, and the app update. Each test drives
 * the app with JSON requests and then checks URLs, cookies, dialogs, media players and the
 * installer session. Host fields such as authExpired, token and release are changed directly to
 * force the failure paths, and await waits on the app's background work.
 */
package cn.taldenor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs that reach the web servers: the workbench, the music library and the app update. */
public class WebTest extends Harness {
  /**
   * The first TextView under the activity root, read as the workbench page title.
   */
  String title() {
    return views(activity.root, TextView.class).get(0).getText().toString();
  }

  /**
   * Which workbench pages need a session, which are outside the allowed set, how the session
   * cookies are set, and what an expired login does.
   */
  @Test public void cloudOpensWorkbenchPagesWithASession() throws Exception {
    assertEquals("请先登录账号", call("cloud", "{\"action\":\"open\",\"page\":\"growth\"}").getString("error"));
    // Tools opens without signing in, while growth, messages and the like need a session.
    assertTrue(call("cloud", "{\"action\":\"open\",\"page\":\"tools\"}").getBoolean("ok"));
    assertEquals("https://studyhub.example/tools", shadowOf(workbench()).getLastLoadedUrl());
    assertEquals("实用工具", title());
    assertEquals("页面不在许可范围", call("cloud", "{\"action\":\"open\",\"page\":\"settings\"}").getString("error"));
    login("ada");
    assertTrue(call("cloud", "{\"action\":\"open\",\"page\":\"growth\"}").getBoolean("ok"));
    // The growth page loads the space path.
    assertEquals("https://studyhub.example/space", shadowOf(workbench()).getLastLoadedUrl());
    assertEquals("成长足迹", title());
    String cookies = CookieManager.getInstance().getCookie("https://studyhub.example");
    // The desktop session endpoint sets ql_session and ql_user; ada's id, 1001, is 1000 plus the
    // one account the host has seen, plus one.
    assertTrue(cookies, cookies.contains("ql_session=") && cookies.contains("ql_user=1001"));
    call("cloud", "{\"action\":\"refresh\"}");
    assertEquals(1, shadowOf(workbench()).getReloadInvocations());
    call("cloud", "{\"action\":\"back\"}");
    // Back with no page history closes the workbench.
    assertFalse(activity.workbench.opened());
    assertTrue(call("cloud", "{\"action\":\"open\",\"page\":\"terms\"}").getBoolean("ok"));
    // The terms page is the local policies page with the agreement anchor, so it needs no session.
    assertEquals("https://appassets.androidplatform.net/policies.html#agreement", shadowOf(workbench()).getLastLoadedUrl());
    call("cloud", "{\"action\":\"close\"}");
    String token = host.token;
    // With authExpired set, the session endpoint answers 401; the app reports this with the
    // current token, so the host issues a new token, and the assert checks that it changed.
    host.authExpired = true;
    assertEquals("登录状态已失效，请重新登录", call("cloud", "{\"action\":\"open\",\"page\":\"messages\"}").getString("error"));
    assertNotEquals(token, host.token);
  }

  /**
   * The workbench closes when the page reports another user's id or the account changes underneath
   * it.
   */
  @Test public void workbenchClosesForAnotherAccountsPage() throws Exception {
    login("ada");
    call("cloud", "{\"action\":\"open\",\"page\":\"career\"}");
    load(workbench());
    // The session-feedback probe is answered with the signed-in user's id, so the page stays open;
    // 2002 is someone else's, so the workbench closes.
    answer(workbench(), "session-feedback", "\"1001\"");
    assertTrue(activity.workbench.opened());
    answer(workbench(), "session-feedback", "\"2002\"");
    assertFalse(activity.workbench.opened());
    call("cloud", "{\"action\":\"open\",\"page\":\"career\"}");
    RuntimeHost.rpc("login", new JSONObject().put("name", "bob").put("password", "pw"));
    bundle();
    assertFalse(activity.workbench.opened());
  }

  /**
   * Music from the server's library and looping noises, available only in room mode, including the
   * track order, the volume limit and a full stop.
   */
  @Test public void audioPlaysTheServersLibraryAndNoisesInRoomMode() throws Exception {
    // Every source reports 60 seconds, so a track does not end during the test.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    assertEquals("请在教室内播放音频", call("audio", "{\"action\":\"play\"}").getString("error"));
    call("route", "{\"view\":\"classrooms\",\"room\":true}");
    assertTrue(call("audio", "{\"action\":\"play\"}").getJSONObject("data").getBoolean("preparing"));
    NativeAudio audio = service.audio;
    await(() -> audio.ready);
    assertEquals("溪流", audio.track.getString("name"));
    assertEquals(3, audio.library.length());
    // The player gets the track's final address after the /music/source redirect, sent with the
    // music server as the Referer.
    assertEquals(DataSource.toDataSource(service, Uri.parse("https://focus-app.example/music/tracks/river.mp3"),
        Map.of("Referer", "https://focus-app.example/")), shadowOf(audio.music).getDataSource());
    assertTrue(audio.music.isPlaying());
    call("audio", "{\"action\":\"next\"}");
    await(() -> audio.ready);
    assertEquals("海浪", audio.track.getString("name"));
    // Going back twice from index 1 takes it to 0 and then wraps to 2, the last of the three
    // tracks.
    call("audio", "{\"action\":\"previous\"}");
    call("audio", "{\"action\":\"previous\"}");
    await(() -> audio.ready && audio.index == 2);
    JSONObject state = call("audio", "{\"action\":\"toggle\"}").getJSONObject("data");
    assertFalse(state.getBoolean("playing"));
    state = call("audio", "{\"action\":\"noise\",\"name\":\"rain\",\"on\":true,\"volume\":30}").getJSONObject("data");
    assertEquals("rain", state.getJSONArray("noises").getString(0));
    // A volume of 150 is stored as 100.
    call("audio", "{\"action\":\"volume\",\"name\":\"rain\",\"value\":150}");
    assertEquals(100, (int) audio.volumes.get("rain"));
    MediaPlayer rain = audio.noises.get("rain");
    // Stop clears the noises and the library and releases each noise player, so the rain player
    // ends in END.
    assertTrue(call("audio", "{\"action\":\"stop\"}").getJSONObject("data").getJSONArray("noises").length() == 0);
    assertEquals(0, audio.library.length());
    assertFalse(audio.active());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(rain).getState());
  }

  /**
   * The update flow: asking for install permission, checking the download against the release's
   * SHA-256, blocking the timer while installing, and the installer's status broadcasts.
   */
  @Test public void updateDownloadsChecksAndInstallsThePackage() throws Exception {
    call("app-update", "{\"action\":\"install\"}");
    assertEquals("允许安装更新", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("stubs.keystore"))) { keys.load(input, System.getProperty("stubs.password").toCharArray()); }
    // The installed package is given the certificate from the stubs keystore as its signer, so the
    // downloaded package's signer can be compared with it.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = ArchiveShadow.signers(keys.getCertificate("stubs"));
    String sha = host.release.getString("sha256");
    // Sixty-four zeros replace the expected digest, so the download fails its integrity check and
    // an error dialog is shown once work stops.
    host.release.put("sha256", "0".repeat(64));
    call("app-update", "{\"action\":\"install\"}");
    await(() -> !activity.appUpdate.busy());
    assertEquals("更新包完整性校验失败，请重新检查更新", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    host.release.put("sha256", sha);
    assertTrue(call("app-update", "{\"action\":\"install\"}").getBoolean("ok"));
    // While an update install is in progress, starting a timer is refused.
    assertEquals("请先完成或取消安装更新", call("command", "{\"action\":\"timer.start\"}").getString("error"));
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    // The wait ends once an installer session exists and the cache directory is empty, meaning the
    // download has been written into the session and removed.
    await(() -> !installer.getAllSessions().isEmpty() && activity.getCacheDir().list().length == 0);
    int session = installer.getAllSessions().get(0).getSessionId();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    Intent status = new Intent("cn.taldenor.android.APK_UPDATE").putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
    // A pending-user-action status starts the confirmation intent it carries, and the update stays
    // busy.
    new AppUpdate.InstallStatus().onReceive(activity, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(activity.appUpdate.busy());
    // A success status for the same session ends the busy state.
    new AppUpdate.InstallStatus().onReceive(activity, new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertFalse(activity.appUpdate.busy());
    // The downloads action opens the download page in another app.
    assertTrue(call("app-update", "{\"action\":\"downloads\"}").getBoolean("data"));
    assertEquals("https://studyapp.example/download", shadowOf(activity).getNextStartedActivity().getDataString());
    // check is refused as an invalid update action.
    assertEquals("更新操作无效", call("app-update", "{\"action\":\"check\"}").getString("error"));
  }
}
