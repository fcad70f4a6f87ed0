/*
 * Downloads, verifies and installs an app update for the hosting activity through the system
 * package installer. start runs on the UI thread: it checks preconditions and may send the user to
 * the unknown-sources setting; otherwise it shows a progress dialog and hands
 * installCheckedRelease to the IO executor. That worker asks the host RPC whether installing is
 * allowed and fetches the release metadata. It then streams the APK into a cache temp file while
 * hashing it, checks package name, version and signers against the installed app, and writes the
 * APK into a PackageInstaller session that it commits. The InstallStatus receiver matches the
 * broadcast's session id against sessionId; the volatile busy, cancelled and sessionId flags are
 * shared by the UI thread, the worker and the receiver.
 */
package cn.taldenor.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdate {
  /**
   * Upper bound for the announced size; download also rejects anything under 1024 bytes.
   */
  private static final long MAX_APK_SIZE = 512L * 1024 * 1024;
  private static final String DOWNLOAD_PAGE = "https://studyapp.example/download";
  private static final String DOWNLOAD_HOST = "download.studyapp.example";
  /**
   * Set on the commit PendingIntent; InstallStatus ignores any intent that lacks this action.
   */
  private static final String STATUS_ACTION = "cn.taldenor.android.APK_UPDATE";

  private final StudyActivity activity;
  /**
   * -1 means no committed session. It is set only just before commit, so InstallStatus and close
   * act only on a session this instance committed.
   */
  private volatile int sessionId = -1;
  /**
   * True from start until clear runs; a second start while it is set fails at once.
   */
  private volatile boolean busy;
  /**
   * Set by the dialog's cancel button or by close, and polled by checkCancelled between buffers,
   * so a cancel takes effect at the next read rather than instantly.
   */
  private volatile boolean cancelled;
  private AlertDialog dialog;
  private ProgressBar progress;

  AppUpdate(StudyActivity activity) { this.activity = activity; }

  boolean busy() { return busy; }

  void openDownloadPage() { activity.openExternal(DOWNLOAD_PAGE); }

  /**
   * Both the permission path and the normal path call activity.reply before any work runs, so the
   * reply only means the flow began. Later failures reach the user through showError.
   */
  void start(String id) throws Exception {
    if (busy) throw new IOException("升级正在进行");
    if (!StudyActivity.visible || activity.workbench.opened())
      throw new IOException("请返回应用设置后安装更新");
    // On API 26+ the app needs the per-app permission to install packages. Without it the user is
    // sent to settings and the method returns without setting busy, so a later tap starts fresh.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName()));
      new AlertDialog.Builder(activity).setTitle("允许安装更新")
          .setMessage("开启此应用的安装权限后，返回青路并再次点击「下载并安装」。")
          .setNegativeButton("取消", null)
          .setPositiveButton("打开系统设置", (dialog, which) -> {
            try { activity.startActivity(intent); }
            catch (RuntimeException error) { notice("无法打开安装权限设置，可从官方下载页安装"); }
          }).show();
      activity.reply(id, true, null);
      return;
    }
    // busy is set before the dialog and the background task exist, so a repeated tap is refused by
    // the check above.
    busy = true;
    cancelled = false;
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    // Stays indeterminate until the first updateProgress call switches it to a percentage.
    progress.setIndeterminate(true);
    dialog = new AlertDialog.Builder(activity).setTitle("正在准备更新").setView(progress)
        .setCancelable(false).setNegativeButton("取消", (dialog, which) -> cancelled = true).create();
    dialog.show();
    activity.reply(id, true, null);
    RuntimeHost.IO.execute(this::installCheckedRelease);
  }

  private boolean canInstall() throws Exception {
    JSONObject response = RuntimeHost.rpc("updates.canInstall", new JSONObject());
    return response.optBoolean("ok") && response.optBoolean("data");
  }

  private void installCheckedRelease() {
    File file = null;
    boolean staged = false;
    try {
      // canInstall is asked here and again after verification, because the download can take long
      // enough for the host's answer to change.
      if (!canInstall()) throw new IOException("请先结束本机专注，再安装更新");
      JSONObject response = RuntimeHost.rpc("updates", new JSONObject().put("action", "download"));
      if (!response.optBoolean("ok")) throw new IOException(response.optString("error"));
      JSONObject release = response.getJSONObject("data");
      if (!"apk".equals(release.optString("kind"))) throw new IOException("更新公告已变化，请重新检查更新");
      file = File.createTempFile("qinglu-update-", ".apk", activity.getCacheDir());
      download(release, file);
      verifyPackage(release, file);
      if (!canInstall()) throw new IOException("本机专注正在进行，请结束后再安装更新");
      checkCancelled();
      stageSession(file, release.getLong("size"));
      staged = true;
    } catch (Exception error) {
      // Only IOException messages reach the user; JSON or other failures get a generic text.
      // Nothing is shown once the user has cancelled.
      String message = error instanceof IOException ? error.getMessage() : null;
      if (!cancelled) activity.runOnUiThread(() ->
          showError(message == null ? "请重新检查后重试" : message));
    } finally {
      // The temp file is removed in every outcome, because staging has already copied its bytes
      // into the session.
      if (file != null) file.delete();
      // A committed session keeps its state until the install status broadcast arrives.
      if (!staged) activity.runOnUiThread(this::clear);
    }
  }

  private void download(JSONObject release, File file) throws Exception {
    String expected = release.getString("sha256");
    long size = release.getLong("size");
    // Size must lie between 1024 and MAX_APK_SIZE, and the hash must be 64 lowercase hex
    // characters, which is the form hex produces, so the final equals comparison can succeed.
    if (size < 1024 || size > MAX_APK_SIZE || !expected.matches("[0-9a-f]{64}"))
      throw new IOException("更新包校验信息无效");
    URL url = new URL(release.getString("url"));
    // The URL must be plain https to exactly DOWNLOAD_HOST on the default port, with no user info,
    // query or fragment.
    if (!"https".equals(url.getProtocol()) || !DOWNLOAD_HOST.equals(url.getHost())
        || url.getPort() != -1 || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null)
      throw new IOException("更新包地址无效");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(12_000);
      // Redirects are not followed, so the bytes always come from the checked host; any 3xx reply
      // fails the HTTP_OK test.
      connection.setInstanceFollowRedirects(false);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("更新包下载失败，请稍后重试");
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[65_536];
        long total = 0;
        int percent = -1;
        for (int read; (read = input.read(buffer)) != -1;) {
          checkCancelled();
          total += read;
          // Aborts as soon as the body exceeds the announced size instead of writing the excess.
          if (total > size) throw new IOException("更新包大小不符，请重新下载");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Example: size 2,000,000 and total 500,000 give 25. A UI post is made only when this
          // integer changes, so there are at most 101 posts. total*100 fits in a long because
          // total never exceeds 512 MiB.
          int next = (int) (total * 100 / size);
          if (next != percent) {
            activity.runOnUiThread(() -> updateProgress(next));
            percent = next;
          }
        }
        // A short body or a wrong hash is caught here, after the whole stream has been read.
        if (total != size || !expected.equals(hex(digest.digest())))
          throw new IOException("更新包完整性校验失败，请重新检查更新");
      }
    } finally { connection.disconnect(); }
  }

  private void verifyPackage(JSONObject release, File file) throws Exception {
    PackageManager manager = activity.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES :
        PackageManager.GET_SIGNATURES;
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
    PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (archive == null || !activity.getPackageName().equals(archive.packageName))
      throw new IOException("更新包与当前应用不匹配");
    // versionName must equal the release "version", and versionCode must be strictly greater than
    // the installed one. If the release carries a non-null versionCode, it must match the archive
    // exactly.
    if (!release.getString("version").equals(archive.versionName)
        || versionCode(archive) <= versionCode(installed)
        || release.has("versionCode") && !release.isNull("versionCode")
            && release.getLong("versionCode") != versionCode(archive))
      throw new IOException("更新包版本与公告不符");
    Set<Signature> expected = signatures(installed);
    // An empty installed signer set is rejected, so two empty sets never count as a match. Sets
    // are compared without regard to order.
    if (expected.isEmpty() || !expected.equals(signatures(archive)))
      throw new IOException("更新包签名与当前应用不一致");
  }

  private static Set<Signature> signatures(PackageInfo info) {
    Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners() : info.signatures;
    Set<Signature> result = new HashSet<>();
    if (values != null) for (Signature value : values) result.add(value);
    return result;
  }

  @SuppressWarnings("deprecation")
  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private void stageSession(File file, long size) throws Exception {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(activity.getPackageName());
    params.setSize(size);
    // On API 31+ the system always asks the user to confirm, so a STATUS_PENDING_USER_ACTION
    // broadcast precedes the final status.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int created = installer.createSession(params);
    // Stays false if anything throws before commit, and the finally block then abandons the
    // session so no half-written session remains.
    boolean committed = false;
    try (PackageInstaller.Session session = installer.openSession(created)) {
      // The write stream must be closed before the session is committed.
      try (InputStream input = new FileInputStream(file);
           OutputStream output = session.openWrite("base.apk", 0, size)) {
        byte[] buffer = new byte[65_536];
        for (int read; (read = input.read(buffer)) != -1; output.write(buffer, 0, read))
          checkCancelled();
        session.fsync(output);
      }
      checkCancelled();
      // Assigned before commit so that a status broadcast arriving quickly already matches.
      sessionId = created;
      Intent intent = new Intent(activity, InstallStatus.class).setAction(STATUS_ACTION);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_MUTABLE : 0);
      // Using the session id as the request code gives each session its own PendingIntent.
      // FLAG_MUTABLE on API 31+ lets the installer add its status extras.
      PendingIntent status = PendingIntent.getBroadcast(activity, created, intent, flags);
      session.commit(status.getIntentSender());
      committed = true;
    } finally { if (!committed) installer.abandonSession(created); }
  }

  private void checkCancelled() throws IOException {
    // Also stops the worker when the activity is hidden or is no longer the current StudyActivity.
    if (cancelled || !StudyActivity.visible || StudyActivity.current != activity)
      throw new IOException("更新已暂停，请返回应用后重试");
  }

  private void updateProgress(int percent) {
    // Drops progress posts that arrive after clear or a cancel.
    if (dialog == null || cancelled) return;
    dialog.setTitle(percent < 100 ? "正在下载更新 " + percent + "%" : "正在校验更新包");
    progress.setIndeterminate(false);
    progress.setProgress(percent);
  }

  /**
   * Dismisses the dialog, so it runs on the UI thread; it is called from the worker's finally
   * block, from close and from the receiver.
   */
  private void clear() {
    sessionId = -1;
    busy = false;
    if (dialog != null) dialog.dismiss();
    dialog = null;
    progress = null;
  }

  void close() {
    cancelled = true;
    int id = sessionId;
    // Abandons only a committed session, and only while the flow is still busy.
    if (id >= 0 && busy) {
      try { activity.getPackageManager().getPackageInstaller().abandonSession(id); }
      catch (RuntimeException ignored) {}
    }
    clear();
  }

  private void showError(String message) {
    // Skipped when another activity is current, the app is hidden, or this activity is finishing.
    if (StudyActivity.current != activity || !StudyActivity.visible || activity.isFinishing()) return;
    new AlertDialog.Builder(activity).setTitle("无法安装更新").setMessage(message)
        .setPositiveButton("知道了", null).show();
  }

  private void notice(String message) {
    if (StudyActivity.current == activity)
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Each byte becomes two lowercase hex characters, high nibble first: 0xAB gives "ab".
   */
  private static String hex(byte[] bytes) {
    char[] table = "0123456789abcdef".toCharArray();
    char[] value = new char[bytes.length * 2];
    for (int index = 0; index < bytes.length; ++index) {
      // Masking maps a negative byte to 0..255, so both nibble indexes fall within the table.
      int number = bytes[index] & 0xff;
      value[index * 2] = table[number >>> 4];
      value[index * 2 + 1] = table[number & 15];
    }
    return new String(value);
  }

  /**
   * Looks the update up through the static current activity, so a status that arrives after the
   * activity is gone finds nothing and is dropped.
   */
  public static final class InstallStatus extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      if (!STATUS_ACTION.equals(intent.getAction())) return;
      StudyActivity activity = StudyActivity.current;
      AppUpdate update = activity == null ? null : activity.appUpdate;
      int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      // Ignores broadcasts for other sessions, or when no update is tied to the current activity.
      if (update == null || id < 0 || id != update.sessionId) return;
      int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
          PackageInstaller.STATUS_FAILURE);
      // Launches the system confirmation screen while keeping busy and sessionId, so the final
      // status broadcast still matches this session.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (update.cancelled || !StudyActivity.visible || confirm == null) {
          update.close();
          update.notice("请返回青路后重新安装更新");
          return;
        }
        try {
          if (update.dialog != null) update.dialog.dismiss();
          activity.startActivity(confirm);
        } catch (RuntimeException error) {
          update.close();
          update.notice("请返回青路后重新安装更新");
        }
        return;
      }
      // Any final status ends the flow. Success shows nothing, and only failures show a notice.
      update.clear();
      if (status != PackageInstaller.STATUS_SUCCESS)
        update.notice(status == PackageInstaller.STATUS_FAILURE_ABORTED ? "已取消安装" : "系统未能安装更新，请重试");
    }
  }
}
