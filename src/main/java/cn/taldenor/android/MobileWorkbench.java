/*
 * Shows a second WebView panel over the activity's main web view for a fixed set of site pages,
 * either full screen or, for the community page, inside a rectangle the page supplies. Opening a
 * page asks the runtime host for auth data over RPC and trades the token for session cookies on an
 * IO thread. It then installs those cookies one at a time on the UI thread and builds the view and
 * loads the URL, with a generation counter dropping results from superseded requests. Room pages
 * get injected scripts for timers and layout, and leaving a room runs requestRoomExit, which
 * checks the native and web timers, may finish them and polls context() until the web timer stops.
 * Background work posts back with runOnUiThread and rechecks that web still refers to the same
 * view before it acts.
 */
package cn.taldenor.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one activity; the view fields stay null while no panel is open, and
 * closeView resets the per-view state.
 */
final class MobileWorkbench {
    /**
     * The only origin that workbenchOrigin accepts, and the starting value of origin and
     * cookieOrigin.
     */
    private static final String PRODUCTION = "https://studyhub.example";
    /**
     * Path of the classroom room; path() also maps the "/room/classroom" alias onto it, and
     * nativeTimerRoom tests for it.
     */
    private static final String CLASSROOMS = "/room/tongchuang";
    private static final String GROWTH = "/space";
    /**
     * Maps the key a caller passes to open onto a site path; a key with no entry makes open fail
     * with the out-of-range error.
     */
    private static final Map<String, String> PAGES = new HashMap<>();

    private final StudyActivity activity;
    private FrameLayout webLayer;
    private LinearLayout host;
    private LinearLayout bar;
    private TextView title;
    private TextView loading;
    private WebView web;
    /**
     * Base of the page the panel shows, set by show; allowed() accepts only URLs that begin with
     * it plus a slash.
     */
    private String origin = PRODUCTION;
    /**
     * Origin whose session cookies were last installed, so close(true) knows which cookies to
     * expire.
     */
    private String cookieOrigin = PRODUCTION;
    /**
     * User id the panel was opened for, or -1 while closed; checkOwner compares it with the
     * signed-in user, and the injected timer scripts receive it.
     */
    private int owner = -1;
    /**
     * Random global name under which room-timer.js exposes its function; it is cleared on each
     * page start so updateTimer never calls a bridge left over from the previous page.
     */
    private String roomBridgeKey;
    private String roomBridgeScript;
    /**
     * Random global name of the injected classroom UI function; callbacks compare against it to
     * drop results from an older install.
     */
    private String classroomUiKey;
    private String classroomUiScript;
    /**
     * Set while an exit check or its dialog is under way, so a second back press or navigation
     * does not start another one.
     */
    private boolean exitPending;
    /**
     * While true, onJsConfirm accepts the known timer confirmations without showing them;
     * finishWebAndExit sets it and waitForWebFinish or exitError clears it.
     */
    private boolean settlingWebRoom;
    /**
     * Set while a room.timer RPC is in flight; updateTimer skips the bridge and requestRoomExit
     * returns early until it clears.
     */
    private boolean roomActionPending;
    /**
     * Joined state reported by the classroom UI; insideRoom counts the classroom as a room only
     * when this is true.
     */
    private boolean classroomJoined;
    /**
     * True while the community page sits in an inline rectangle; navigation is then held to
     * /suggestion and the title bar stays hidden.
     */
    private boolean inlineCommunity;
    private JSONObject inlineBounds;
    /**
     * Incremented by each open and each close; async steps capture it and give up when it has
     * moved on.
     */
    private int generation;

    boolean inline() { return inlineCommunity; }

    /**
     * Handles a request from the page: "close" closes only an inline panel, and "open" replaces
     * any panel with the inline community page. "layout" updates the bounds only while inline. Any
     * other action, or "layout" while not inline, just replies success. For "open", the reply
     * comes later from open or show rather than here.
     */
    void inlineCommunity(JSONObject bounds, String id) {
        String action = bounds.optString("action");
        if ("close".equals(action)) {
            if (inlineCommunity) close(false);
            activity.reply(id, true, null);
            return;
        }
        if ("open".equals(action)) {
            // close resets inlineCommunity to false, so the flag and bounds must be set after it,
            // not before.
            if (opened()) close(false);
            inlineCommunity = true;
            inlineBounds = bounds;
            // Calls the private open directly, because the public open(key, id) would close the
            // inline panel again.
            open("community", PAGES.get("community"), id);
            return;
        }
        if (inlineCommunity && "layout".equals(action)) {
            inlineBounds = bounds;
            layoutInline();
        }
        activity.reply(id, true, null);
    }

    /**
     * Places the host inside the main web view at the requested bounds, clamped to its size. For
     * example, x = 20 with width 500 in a 360-pixel-wide main view gives width min(500, 340) =
     * 340; a negative x or y becomes 0.
     */
    private void layoutInline() {
        if (!inlineCommunity || host == null || inlineBounds == null) return;
        int x = Math.max(0, inlineBounds.optInt("x")),
            y = Math.max(0, inlineBounds.optInt("y")),
            width = Math.max(0, Math.min(inlineBounds.optInt("width"), activity.web.getWidth() - x)),
            height = Math.max(0, Math.min(inlineBounds.optInt("height"), activity.web.getHeight() - y));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = x;
        params.topMargin = y;
        host.setLayoutParams(params);
        // A rectangle that clamps to zero width or height hides the panel instead of giving it an
        // empty frame.
        host.setVisibility(width > 0 && height > 0 ? View.VISIBLE : View.GONE);
    }

    static {
        // "terms" and "privacy" are caught in open before these paths are used and are served from
        // a bundled asset; every other key loads its path under the workbench origin.
        PAGES.put("classrooms", CLASSROOMS);
        PAGES.put("growth", GROWTH);
        PAGES.put("career", "/learning");
        PAGES.put("research", "/learning/research");
        PAGES.put("teams", "/learning/research/collaboration");
        PAGES.put("messages", "/learning/research/messages");
        PAGES.put("yanan", "/yanan");
        PAGES.put("gaokao", "/gaokao");
        PAGES.put("help", "/help");
        PAGES.put("community", "/suggestion#suggestions");
        PAGES.put("tools", "/tools");
        PAGES.put("training", "/training");
        PAGES.put("terms", "/agreement");
        PAGES.put("privacy", "/privacy");
        PAGES.put("exam", "/room/exam");
        PAGES.put("hamster", "/room/pet");
        PAGES.put("ink", "/room/kindle");
    }

    MobileWorkbench(StudyActivity activity) { this.activity = activity; }

    /**
     * Keeps the panel above views added to the root after it; nothing happens while no panel
     * exists.
     */
    void bringToFront() { if (host != null) host.bringToFront(); }

    /**
     * The panel counts as open exactly while host exists: build creates it and closeView removes
     * it.
     */
    boolean opened() { return host != null; }

    /**
     * Returns the current URL minus the origin, so restore can reopen the same page later. For
     * example, origin + "/space?tab=2#x" gives "/space?tab=2#x", with the query and fragment kept.
     * The result is empty when no view exists, the URL is not allowed, or the bundled policies
     * page is shown.
     */
    String savedPath() {
        if (web == null || !allowed(web.getUrl()) || "https://appassets.androidplatform.net".equals(origin)) return "";
        return web.getUrl().substring(origin.length());
    }

    /**
     * Only paths with a single leading slash are reopened, so a "//host/..." value is refused. The
     * key "growth" means a signed-out user is refused and no terms or privacy shortcut applies.
     */
    void restore(String path) { if (path.startsWith("/") && !path.startsWith("//")) open("growth", path, null); }

    /**
     * Reduces a URL or bare path to its path, without the query or fragment, and treats the
     * "/room/classroom" alias as the classroom path. A null URL or one with no path gives "".
     */
    private static String path(String url) {
        if (url == null) return "";
        String value = Uri.parse(url).getPath();
        if ("/room/classroom".equals(value)) return CLASSROOMS;
        return value == null ? "" : value;
    }

    /**
     * Classifies a page as a study room by its path prefix. For example, "/room/exam" and
     * "/yanan/room/3" match, while "/yanan/rooms" does not.
     */
    static boolean room(String url) {
        String value = path(url);
        return value.startsWith("/room/") || value.equals("/yanan/room") || value.startsWith("/yanan/room/")
            || value.equals("/gaokao/room") || value.startsWith("/gaokao/room") || value.startsWith("/space/room");
    }

    /**
     * Exact path match only: these five rooms are replaced by the app's native focus screen
     * instead of loading in the panel.
     */
    private static boolean nativeFocus(String url) {
        String value = path(url);
        return Arrays.asList("/room/focus", "/room/common", "/room/dream", "/room/tongpin", "/room/hszx").contains(value);
    }

    private static boolean nativeTimerRoom(String url) { return CLASSROOMS.equals(path(url)); }

    /**
     * Builds the arguments for the main web view's native focus opener. The skin comes from the
     * query string but is forced for some paths: "/room/dream?skin=x" gives "dream", and
     * "/room/focus" with no skin gives "classic". Learning ids are copied only when present and at
     * most 120 characters long.
     */
    private void showNativeFocus(String url) {
        Uri uri = Uri.parse(url);
        String path = path(url), skin = uri.getQueryParameter("skin");
        if (path.equals("/room/tongpin")) skin = "tongpin";
        if (path.equals("/room/dream") || path.equals("/room/hszx")) skin = "dream";
        JSONObject arguments = new JSONObject();
        try {
            arguments.put("skin", skin == null ? "classic" : skin);
            String[] fields = {"learning_plan_id", "learning_task_id", "learning_stage_id",
                "learning_module_id", "learning_topic_id"};
            for (String field : fields) {
                String value = uri.getQueryParameter(field);
                if (value != null && value.length() <= 120) arguments.put(field, value);
            }
        } catch (Exception ignored) {
        }
        // The panel is torn down first, so the native screen in the main web view is what remains
        // visible.
        closeView();
        activity.web.evaluateJavascript("window.__openNativeFocus&&window.__openNativeFocus(" + arguments + ")", null);
    }

    /**
     * A URL is allowed only if it starts with origin plus "/", which rejects other hosts whose
     * names merely begin with the origin text. It must also carry no user info, have a non-empty
     * path, and avoid the /admin and /api/ prefixes. While the origin is the bundled asset host,
     * only /policies.html passes.
     */
    private boolean allowed(String url) {
        if (url == null || !url.startsWith(origin + "/")) return false;
        Uri uri = Uri.parse(url);
        String next = path(url);
        return uri.getUserInfo() == null && !next.isEmpty() && !next.startsWith("/admin") && !next.startsWith("/api/")
            && (!"https://appassets.androidplatform.net".equals(origin) || "/policies.html".equals(next));
    }

    /**
     * Reads whether the last state bundle the activity received carries a running native timer;
     * online rooms are refused while one exists.
     */
    private boolean hasNativeTimer() {
        JSONObject snapshot = activity.lastBundle == null ? null : activity.lastBundle.optJSONObject("snapshot");
        return snapshot != null && snapshot.optJSONObject("timer") != null;
    }

    /**
     * A full-screen open first closes any inline community panel so the new page replaces it.
     */
    void open(String key, String id) {
        if (inlineCommunity) close(false);
        open(key, PAGES.get(key), id);
    }
    /**
     * The "#teams" fragment stays in the URL, but path() ignores it, so the page is still treated
     * as the classroom.
     */
    void openTeams(String id) { open("classrooms", CLASSROOMS + "#teams", id); }

    /**
     * Checks the path, then either serves the policy asset directly or fetches auth on an IO
     * thread, exchanges cookies and hands over to applyCookies on the UI thread. Every outcome
     * replies to id, unless id is null.
     */
    private void open(String key, String path, String id) {
        if (path == null) { fail(id, new IOException("页面不在许可范围")); return; }
        // This check runs before any network work so a blocked room fails at once; applyCookies
        // repeats it because a native timer can start while the request runs.
        if (room(path) && !nativeTimerRoom(path) && !nativeFocus(path) && hasNativeTimer()) {
            fail(id, new IOException("请先结束本机专注，再进入在线教室"));
            return;
        }
        // The value captured here is compared with generation at every later step, so a newer open
        // or a close cancels this one.
        int requested = ++generation;
        // The policy pages skip authentication and load from the asset host, which
        // shouldInterceptRequest answers from the app's assets.
        if (key.equals("terms") || key.equals("privacy")) {
            show("https://appassets.androidplatform.net", activity.userId(),
                "/policies.html#" + (key.equals("terms") ? "agreement" : "privacy"), id);
            return;
        }
        RuntimeHost.IO.execute(() -> {
            try {
                JSONObject auth = RuntimeHost.rpc("web.auth", new JSONObject());
                if (!auth.optBoolean("ok")) throw new IOException(auth.optString("error"));
                JSONObject data = auth.getJSONObject("data");
                String base = workbenchOrigin(data.getString("origin"));
                int user = data.getInt("user_id");
                // A user id of 0 means no one is signed in; only these four keys open anonymously,
                // and they get an empty cookie list.
                if (user == 0 && !key.equals("help") && !key.equals("tools")
                    && !key.equals("training") && !key.equals("community")) {
                    throw new IOException("请先登录账号");
                }
                List<String> cookies = user == 0 ? new ArrayList<>() : exchangeSession(base, user,
                    data.getString("token"));
                activity.runOnUiThread(() -> {
                    if (!current(requested, user, id)) return;
                    // Old cookies for the origin are expired before the new session is installed,
                    // so a page never mixes two users' cookies.
                    clearCookieOrigin(base);
                    cookieOrigin = base;
                    applyCookies(requested, user, base, path, cookies, 0, id);
                });
            } catch (Exception exception) {
                fail(id, exception);
            }
        });
    }

    /**
     * Accepts only the production origin or its www form and maps both to the production origin;
     * any other value throws, so cookies are only ever exchanged with that host.
     */
    private String workbenchOrigin(String value) throws IOException {
        if (PRODUCTION.equals(value) || "https://www.studyhub.example".equals(value)) return PRODUCTION;
        throw new IOException("在线工作台地址无效");
    }

    /**
     * POSTs an empty body with the bearer token and returns every Set-Cookie header of the
     * response. The body must report code "OK" and the same user_id, and it is read through
     * RuntimeHost.bytes with a cap of 100000.
     */
    private List<String> exchangeSession(String base, int user, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/desktop/session").openConnection();
        try {
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so the cookies are read from this response itself.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // A fixed length of 0 plus closing the output stream sends an empty request body.
            connection.setFixedLengthStreamingMode(0);
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            int status = connection.getResponseCode();
            // A 401 tells the runtime host that the token has expired before the error is raised.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                RuntimeHost.rpc("web.expired", new JSONObject().put("token", token));
                throw new IOException("登录状态已失效，请重新登录");
            }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("暂时无法打开在线工作台，请重试");
            JSONObject body;
            try (InputStream input = connection.getInputStream()) {
                body = new JSONObject(new String(RuntimeHost.bytes(input, 100000),
                    StandardCharsets.UTF_8));
            }
            if (!"OK".equals(body.optString("code")) || body.getJSONObject("data").optInt("user_id") != user) {
                throw new IOException("登录状态核验失败");
            }
            List<String> cookies = new ArrayList<>();
            // Header index 0 holds the status line, whose key is null, so the scan starts at 1 and
            // stops at the first missing key.
            for (int index = 1; ; ++index) {
                String name = connection.getHeaderFieldKey(index);
                if (name == null) break;
                if ("Set-Cookie".equalsIgnoreCase(name)) cookies.add(connection.getHeaderField(index));
            }
            if (cookies.isEmpty()) throw new IOException("在线工作台未建立网页会话");
            return cookies;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A request stays current only if no open or close has happened since it began, the same user
     * is signed in and the activity is visible. Otherwise the caller is answered with a
     * cancellation error, so a stale request still gets one reply.
     */
    private boolean current(int requested, int user, String id) {
        if (requested == generation && user == activity.userId() && StudyActivity.visible) return true;
        fail(id, new IOException("页面请求已取消"));
        return false;
    }

    /**
     * Internal navigations and restore pass a null id, which means nobody is waiting for a reply.
     */
    private void fail(String id, Exception error) {
        if (id != null) activity.reply(id, null, error);
    }

    /**
     * Installs the cookies one at a time, since setCookie reports completion through a callback,
     * and recurses with index + 1 on success. Each step first rechecks that the request is
     * current. After the last cookie, the native timer check is repeated before show; an empty
     * list goes straight to that check.
     */
    private void applyCookies(int requested, int user, String base, String path,
        List<String> cookies, int index, String id) {
        if (!current(requested, user, id)) return;
        if (index == cookies.size()) {
            if (room(path) && !nativeTimerRoom(path) && !nativeFocus(path) && hasNativeTimer()) {
                fail(id, new IOException("请先结束本机专注，再进入在线教室"));
            } else {
                show(base, user, path, id);
            }
            return;
        }
        CookieManager.getInstance().setCookie(base, cookies.get(index), success -> {
            if (success) {
                applyCookies(requested, user, base, path, cookies, index + 1, id);
            } else if (current(requested, user, id)) {
                clearCookieOrigin(base);
                fail(id, new IOException("在线工作台未能建立网页会话"));
            }
        });
    }

    /**
     * Replaces any existing panel, records the origin and owner, and validates the full URL.
     * Native focus rooms go to the main web view; everything else gets a new view, title and load.
     * The reply is sent once loading has started, not when the page finishes.
     */
    private void show(String base, int user, String path, String id) {
        closeView();
        origin = base;
        owner = user;
        String url = origin + path;
        if (!allowed(url)) {
            // Restores the activity's room state, because closeView has already removed the
            // previous panel.
            activity.setRoom(activity.nativeRoom);
            fail(id, new IOException("页面不在许可范围"));
            return;
        }
        if (nativeFocus(url)) showNativeFocus(url);
        else {
            build();
            updateChrome(url);
            web.loadUrl(url);
        }
        if (id != null) activity.reply(id, true, null);
    }

    /**
     * Builds a vertical host holding a title bar (back button and title) and a frame holding the
     * web view under a loading overlay, and adds it over the activity's root. Every call creates a
     * new WebView and new clients, so callbacks compare the view they receive with web.
     */
    private void build() {
        host = new LinearLayout(activity);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setBackgroundColor(Color.rgb(248, 249, 243));

        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), 0, dp(8), 0);
        ImageButton back = new ImageButton(activity);
        back.setContentDescription("返回");
        back.setImageResource(R.drawable.ic_back);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.rgb(236, 242, 232));
        buttonBackground.setCornerRadius(dp(12));
        back.setBackground(buttonBackground);
        back.setOnClickListener(view -> back());
        bar.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        title = new TextView(activity);
        title.setText("青路工作台");
        title.setTextColor(Color.rgb(35, 78, 53));
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        host.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        web = StudyActivity.createWeb(activity);
        // Third-party cookies are refused for the panel, so only the workbench origin's cookies
        // are sent.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Multiple-window support routes target=_blank links and window.open to onCreateWindow
        // below.
        web.getSettings().setSupportMultipleWindows(true);
        // While a web room is being settled, auto-accept only the known timer confirmations from allowed pages.
        web.setWebChromeClient(new WebChromeClient() {
            // The view == web test ignores dialogs from a panel that has already been replaced;
            // any other confirm gets the default handling.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (settlingWebRoom && view == web && allowed(url) && ("结束本轮并保存实际有效专注时间？".equals(message) || "确认提前交卷？考试不能继续，将按实际有效时间保存。".equals(message))) {
                    result.confirm();
                    return true;
                }
                return super.onJsConfirm(view, url, message, result);
            }

            // Only windows opened by a user gesture are handled. The child WebView is never shown:
            // it catches its first navigation, hands an allowed URL to the panel or an https URL
            // to the external browser, and then destroys itself.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                          Message message) {
                if (!userGesture) return false;
                WebView child = StudyActivity.createWeb(activity);
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                        String target = request.getUrl().toString();
                        if (allowed(target)) {
                            // The panel navigates only if it is still the view that asked for the
                            // window and overrideNavigation does not take the URL itself.
                            if (web == view && !overrideNavigation(target, false)) view.loadUrl(target);
                        } else if ("https".equals(request.getUrl().getScheme())) {
                            activity.openExternal(target);
                        }
                        child.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) message.obj).setWebView(child);
                message.sendToTarget();
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView ignored, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("/static/js/web-pet.js".equalsIgnoreCase(url.getPath())) return StudyActivity.empty();
                // The fragment is cut off before comparing, so both "#agreement" and "#privacy"
                // match the asset.
                if ("https://appassets.androidplatform.net/policies.html".equals(url.toString().split("#")[0])) {
                    try {
                        return new WebResourceResponse("text/html", "UTF-8", activity.getAssets().open("web/policies.html"));
                    } catch (IOException exception) {
                        return StudyActivity.empty();
                    }
                }
                return null;
            }

            // Only main-frame navigations are checked; frames inside the page load without
            // interception.
            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                return request.isForMainFrame()
                    && overrideNavigation(request.getUrl().toString(), request.hasGesture());
            }

            @Override
            public void onPageStarted(WebView view, String target, Bitmap icon) {
                if (view != web) return;
                roomBridgeKey = null;
                classroomUiKey = null;
                classroomJoined = false;
                loading.setVisibility(nativeTimerRoom(target) ? View.VISIBLE : View.GONE);
                if (!allowed(target) || (room(target) && !nativeTimerRoom(target)
                    && !nativeFocus(target) && hasNativeTimer())) {
                    view.stopLoading();
                    close(false);
                    return;
                }
                if (nativeFocus(target)) {
                    view.stopLoading();
                    showNativeFocus(target);
                    return;
                }
                updateChrome(target);
            }

            @Override
            public void onPageFinished(WebView view, String target) {
                if (view != web || !allowed(target)) return;
                String path = path(target);
                verifyPageOwner(view);
                styleBackControls(view);
                // The classroom and growth pages skip the legacy adaptation that rewrites the
                // viewport and hides the site header and footer.
                if (!path.equals(CLASSROOMS) && !path.equals(GROWTH)) adaptLegacyPage(view);
                if (path.equals("/suggestion")) adaptCommunity(view);
                if (room(target)) {
                    installSummaryButton(view);
                    view.evaluateJavascript("(()=>{let s=document.createElement('style');s.textContent='body>header,body>nav,#ql-navbar,#ql-mobile-menu,.site-header{display:none!important}';document.head.append(s)})()", null);
                }
                view.evaluateJavascript("(()=>{const css=document.createElement('style');css.textContent='#ql-web-pet-container,#forest-floor-pet-dock{display:none!important}';document.head.append(css)})()", null);
                if (nativeTimerRoom(target)) {
                    installRoomBridge(view);
                    installClassroomUi(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A main-frame load error hides the overlay; otherwise it would stay up, because
                // installClassroomUi is what normally removes it.
                if (view == web && request.isForMainFrame()) loading.setVisibility(View.GONE);
            }
        });
        webLayer = new FrameLayout(activity);
        webLayer.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = new TextView(activity);
        loading.setText("正在载入教室…");
        loading.setGravity(Gravity.CENTER);
        loading.setTextColor(Color.WHITE);
        loading.setBackgroundColor(Color.rgb(24, 37, 31));
        // The overlay takes touches, so the classroom page below cannot be used until the overlay
        // is hidden.
        loading.setClickable(true);
        loading.setVisibility(View.GONE);
        webLayer.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        host.addView(webLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        activity.root.addView(host, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The host was just added full screen, so inline bounds must be applied again.
        if (inlineCommunity) layoutInline();
    }
    /**
     * The classroom counts as inside a room only after joining; in its lobby, back and navigation
     * need no exit check.
     */
    private boolean insideRoom(String url) {
        return room(url) && (!nativeTimerRoom(url) || classroomJoined);
    }

    /**
     * Returns true when the WebView must not load the URL itself. The checks run in order: the
     * inline community stays on /suggestion, and leaving a room goes through the exit flow and
     * then re-navigates. A disallowed URL opens externally only when it is https and tapped,
     * native focus rooms are handed off, and an online room is refused with a dialog while a
     * native timer runs.
     */
    private boolean overrideNavigation(String url, boolean userGesture) {
        if (inlineCommunity && !"/suggestion".equals(path(url))) return true;
        String current = web.getUrl();
        // Loading the same URL again, such as a reload, is not treated as leaving the room.
        if (insideRoom(current) && !url.equals(current)) {
            if (exitPending) return true;
            WebView sourceWeb = web;
            requestRoomExit(() -> {
                // The exit callback can arrive after the panel has been replaced; it then does
                // nothing.
                if (sourceWeb != web) return;
                if (nativeFocus(url) && allowed(url)) showNativeFocus(url);
                else if (allowed(url)) sourceWeb.loadUrl(url);
                else if (userGesture && "https".equals(Uri.parse(url).getScheme())) {
                    activity.openExternal(url);
                }
            });
            return true;
        }
        if (!allowed(url)) {
            if (userGesture && "https".equals(Uri.parse(url).getScheme())) {
                activity.openExternal(url);
            }
            return true;
        }
        if (nativeFocus(url)) {
            showNativeFocus(url);
            return true;
        }
        if (room(url) && !nativeTimerRoom(url) && hasNativeTimer()) {
            new AlertDialog.Builder(activity).setMessage("请先结束本机专注，再进入在线教室")
                .setPositiveButton("知道了", null).show();
            return true;
        }
        return false;
    }

    /**
     * Sets the title from the path and hides the bar inside a room, telling the activity whether
     * it is in a room and whether the page is /space. The inline community hides the bar and
     * leaves the activity's room state untouched.
     */
    private void updateChrome(String target) {
        if (inlineCommunity) { bar.setVisibility(View.GONE); return; }
        String path = path(target);
        title.setText(nativeTimerRoom(target) ? "同窗笃学" : path.equals("/space") ? "成长足迹"
            : path.equals("/tools") ? "实用工具" : path.equals("/training") ? "注意力训练"
            : path.equals("/suggestion") ? "社区" : "青路工作台");
        boolean inside = insideRoom(target);
        activity.setRoom(inside, path.equals("/space"));
        bar.setVisibility(inside ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the data-owner attribute of the session-feedback script tag. evaluateJavascript
     * returns JSON text, so an absent tag gives "null" and owner 42 matches the text "\"42\"". Any
     * other value closes the panel, expires its cookies and tells the user.
     */
    private void verifyPageOwner(WebView source) {
        int pageOwner = owner;
        String selector = "document.querySelector('script[src*=\"/session-feedback.js\"][data-owner]')?.dataset.owner ?? null";
        source.evaluateJavascript(selector, result -> {
            // The captured pageOwner lets the check be dropped if the panel or its owner changed
            // while the script ran.
            if (web != source || owner != pageOwner || "null".equals(result)
                || JSONObject.quote(String.valueOf(pageOwner)).equals(result)) return;
            close(true);
            new AlertDialog.Builder(activity).setMessage("网页会话已失效，请返回后重新打开")
                .setPositiveButton("知道了", null).show();
        });
    }

    /**
     * Replaces the text of back buttons (labels starting with the site's back word, or the
     * classroom back button) with an arrow icon, keeping the label in aria-label and title. A
     * window flag prevents a second install, and a MutationObserver repaints buttons added later.
     */
    private void styleBackControls(WebView source) {
        source.evaluateJavascript("(()=>{if(window.__qlBackControls)return;window.__qlBackControls=true;const svg='<svg viewBox=\"0 0 24 24\" width=\"20\" height=\"20\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.8\" aria-hidden=\"true\"><path d=\"M14 6L8 12L14 18M8 12H20\"/></svg>';const paint=()=>{for(const b of document.querySelectorAll('button,a[role=button],a[class*=btn],#classroom-back')){if(b.hasAttribute('data-icon-back'))continue;const label=b.textContent.trim().replace(/^[‹←]\\s*/,'');if(!label.startsWith('返回')&&b.id!=='classroom-back')continue;b.setAttribute('aria-label',label);b.title=label;b.dataset.iconBack='';b.innerHTML=svg;}};new MutationObserver(paint).observe(document.body,{childList:true,subtree:true});paint();})()", null);
    }

    /**
     * getButton can return null, hence the guard; the label moves to the content description while
     * the icon replaces the text.
     */
    private void styleBackDialogButton(Button button, String label) {
        if (button == null) return;
        button.setText("");
        button.setContentDescription(label);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_back, 0);
    }

    /**
     * The style element is added once, keyed by its id, while the hash reset and the relabelling
     * of the compose button and second tab run on every load.
     */
    private void adaptCommunity(WebView source) {
        // Reduces the suggestion page to the board itself and hides the onboarding guide.
        source.evaluateJavascript("(()=>{if(!document.getElementById('ql-android-community')){const css=document.createElement('style');css.id='ql-android-community';css.textContent='.share-nav,#share-page,#rankings-page,#footer,.ql-page-header-copy,.ql-sidebar-card:not(.ql-poll-card){display:none!important}'+'#suggestions-page:not([hidden]){width:auto;max-width:100%;margin:0;padding:4px 0 12px;grid-template-columns:minmax(0,1fr);gap:8px}'+'#suggestions-page .ql-sidebar{display:contents}'+'#suggestions-page .ql-page-header{display:flex;justify-content:flex-end;margin:0 0 8px;padding:0;border:0;background:none;box-shadow:none}'+'#sug-jump-compose{min-height:42px;padding:8px 16px}';document.head.append(css);const guide=document.querySelector('script[src*=\"experience.js\"]');if(guide)guide.dataset.guide='off';const hideGuide=()=>document.querySelectorAll('dialog.nx-guide').forEach(dialog=>dialog.remove());new MutationObserver(hideGuide).observe(document.body,{childList:true});hideGuide();}if(location.hash!=='#suggestions')location.replace('#suggestions');const compose=document.getElementById('sug-jump-compose');if(compose)compose.textContent='提交建议';const tab=document.querySelector('#sug-tab-2');if(tab&&tab.firstChild?.nodeType===3)tab.firstChild.nodeValue='未采纳 ';})()", null);
    }

    /**
     * Adds a summary button to each result dialog once, only when the page's daily-study opener
     * exists; the observer covers dialogs that appear later.
     */
    private void installSummaryButton(WebView source) {
        source.evaluateJavascript(
            "(()=>{const install=()=>{for(const box of document.querySelectorAll('dialog.ql4-result')){"
                + "if(box.querySelector('.ql4-summary-prompt,[data-android-summary]')||!window.QLDailyStudy?.open)continue;"
                + "const actions=box.querySelector('.ql4-actions');if(!actions)continue;"
                + "const b=document.createElement('button');b.type='button';b.dataset.androidSummary='';b.textContent='写小结';"
                + "b.onclick=()=>{box.close();window.QLDailyStudy.open();};actions.prepend(b);}};"
                + "new MutationObserver(install).observe(document.body,{subtree:true,childList:true});install();})()",
            null);
    }

    /**
     * Ensures a device-width viewport and, once per page through the element id, styles that stop
     * horizontal overflow, hide the site header and footer, and give form fields a 16px font.
     */
    private void adaptLegacyPage(WebView source) {
        source.evaluateJavascript("(()=>{let m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');m.name='viewport';document.head.append(m)}m.content='width=device-width,initial-scale=1,viewport-fit=cover';let s=document.getElementById('ql-mobile-adapt');if(!s){s=document.createElement('style');s.id='ql-mobile-adapt';s.textContent='html,body{max-width:100%;overflow-x:hidden}body{padding-top:0!important}body>header,body>nav,.site-header,.site-footer{display:none!important}input,select,textarea{font-size:16px!important}img,canvas{max-width:100%}';document.head.append(s)}})()", null);
    }

    /**
     * Converts density-independent units to pixels by truncating, for example 8 at density 2.75
     * gives 22.
     */
    private int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density); }
    void refresh() { if (web != null) web.reload(); }
    /**
     * Inside the classroom, back runs the exit check and then returns to the lobby; in other rooms
     * it runs the check and then leaves the page. Outside rooms it goes back in history or closes
     * the panel.
     */
    void back() {
        if (web == null) return;
        if (insideRoom(web.getUrl())) requestRoomExit(
            nativeTimerRoom(web.getUrl()) ? this::returnToLobby : this::leavePage);
        else leavePage();
    }
    /**
     * Asks the injected classroom UI, found under its random key, to leave the classroom; nothing
     * happens if that UI was never installed.
     */
    private void returnToLobby() {
        if (web == null) return;
        if (classroomUiKey != null) {
            web.evaluateJavascript("window[" + JSONObject.quote(classroomUiKey)
                + "]?.leave?.()", null);
            return;
        }
    }
    /**
     * Uses the panel's own history first, and closes the panel only when there is nothing to go
     * back to.
     */
    private void leavePage() {
        if (web == null) return;
        if (web.canGoBack()) web.goBack();
        else close(false);
    }

    /**
     * Stops the app's room audio and pauses every audio, video and known player element in the
     * page.
     */
    private void stopRoomMedia(WebView source) {
        activity.stopRoomAudio();
        source.evaluateJavascript("(()=>{window.__qlJsonAPlayer?.player?.pause();document.querySelectorAll('audio,video').forEach(media=>media.pause());})()", null);
    }

    /**
     * Exits immediately when neither the native timer, which counts only in the classroom, nor the
     * page's timer is active. Otherwise it asks the user whether to end the focus; dismissing or
     * cancelling clears exitPending. A failed snapshot RPC shows an error instead of leaving.
     */
    private void requestRoomExit(Runnable onExit) {
        if (exitPending || web == null || roomActionPending) return;
        exitPending = true;
        WebView source = web;
        // Every exit path runs through this wrapper, so media is stopped before the callback
        // leaves the page.
        Runnable exit = () -> { stopRoomMedia(source); onExit.run(); };
        RuntimeHost.IO.execute(() -> {
            try {
                JSONObject snapshot = RuntimeHost.rpc("snapshot", new JSONObject());
                if (!snapshot.optBoolean("ok")) throw new IOException(snapshot.optString("error"));
                JSONObject data = snapshot.getJSONObject("data");
                activity.runOnUiThread(() -> {
                    if (web != source) return;
                    JSONObject nativeTimer = nativeTimerRoom(source.getUrl()) ? data.optJSONObject("timer") : null;
                    context(status -> {
                        if (web != source) return;
                        if (nativeTimer == null && (status == null || !status.optBoolean("active"))) {
                            exitPending = false;
                            exit.run();
                            return;
                        }
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("还在专注中").setMessage("结束本轮专注后即可退出教室。")
                            .setNegativeButton("返回教室", (ignored, which) -> exitPending = false)
                            .setPositiveButton("结束专注", (ignored, which) -> finishAndExit(source, nativeTimer, status, exit))
                            .setOnCancelListener(ignored -> exitPending = false).show();
                        styleBackDialogButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), "返回教室");
                    });
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> { if (web == source) exitError("暂时无法核对计时，请重试。"); });
            }
        });
    }

    /**
     * A native timer is finished through the room.finish RPC first, and only after that succeeds
     * is the web timer finished; an RPC failure stops the exit with its message.
     */
    private void finishAndExit(WebView source, JSONObject nativeTimer, JSONObject webStatus, Runnable onExit) {
        if (web != source) return;
        if (nativeTimer != null) {
            String timerId = nativeTimer.optString("id");
            RuntimeHost.IO.execute(() -> {
                try {
                    JSONObject response = RuntimeHost.rpc("room.finish", new JSONObject().put("timerId", timerId));
                    if (!response.optBoolean("ok")) throw new IOException(response.optString("error"));
                    activity.runOnUiThread(() -> { if (web == source) finishWebAndExit(source, webStatus, onExit); });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> { if (web == source) exitError(error.getMessage()); });
                }
            });
        } else finishWebAndExit(source, webStatus, onExit);
    }

    /**
     * When the page reports an active timer outside /room/exam, this injects the finishing script
     * and polls until the page reports it inactive. If the script returns anything but true, the
     * user must end the focus in the page. Otherwise the service's external clock is cleared and
     * the exit runs at once.
     */
    private void finishWebAndExit(WebView source, JSONObject webStatus, Runnable onExit) {
        if (webStatus != null && webStatus.optBoolean("active") && !"/room/exam".equals(path(source.getUrl()))) {
            settlingWebRoom = true;
            source.evaluateJavascript(finishWebScript(), result -> {
                if (web != source) return;
                if (!"true".equals(result)) {
                    exitError("请在教室内结束当前专注后再退出。");
                    return;
                }
                waitForWebFinish(source, onExit, 0);
            });
            return;
        }
        exitPending = false;
        if (StudyService.instance != null) StudyService.instance.setExternalClock(null);
        onExit.run();
    }

    /**
     * The classroom uses the pause script. Other pages try in turn a visible exam submit button, a
     * visible timer-end button, the timetable start/stop button and finally the clock pause
     * script, and return false when none applies.
     */
    private String finishWebScript() {
        if (nativeTimerRoom(web.getUrl())) return pauseScript();
        return "(()=>{const exam=document.querySelector('#ye-stage [data-ye=submit]');if(exam&&!exam.disabled&&exam.getClientRects().length){exam.click();return true;}const end=[...document.querySelectorAll('[data-action=timer-end],[data-gk=timer-end]')].find(b=>!b.disabled&&b.getClientRects().length);if(end){end.click();return true;}if(window.durableClock?.timetable){const stop=document.getElementById('fs-dream-start');if(stop&&!stop.disabled){stop.click();return true;}return false;}if(window.trialClock||window.durableClock){"
            + pauseScript() + ";return true;}return false;})()";
    }

    /**
     * Checks the page state every 250 ms; attempts 0 through 48 give 49 checks over about 12
     * seconds before an error. A null status counts as still active. settlingWebRoom is cleared at
     * the first check, so confirmations are auto-accepted only until then.
     */
    private void waitForWebFinish(WebView source, Runnable onExit, int attempt) {
        context(status -> {
            if (web != source) return;
            settlingWebRoom = false;
            if (status != null && !status.optBoolean("active")) {
                exitPending = false;
                if (StudyService.instance != null) StudyService.instance.setExternalClock(null);
                onExit.run();
            } else if (attempt < 48) {
                source.postDelayed(() -> { if (web == source) waitForWebFinish(source, onExit, attempt + 1); }, 250);
            } else {
                exitError("专注仍在结束或保存中，请稍后重试。");
            }
        });
    }

    /**
     * Resets both exit flags so the user can try again, and shows the message or a default one.
     */
    private void exitError(String message) {
        exitPending = false;
        settlingWebRoom = false;
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setMessage(message == null ? "未能结束当前专注。" : message)
            .setPositiveButton("返回教室", null).show();
        styleBackDialogButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "返回教室");
    }

    /**
     * JavaScript prelude shared by pauseScript and context: it reads the classroom's task and
     * pomodoro sessions from localStorage, and keeps a session only if its owner matches. For
     * owner 42 the task key is "tongchuang.clockSession.42".
     */
    private String teamTimers() {
        return "const uid=" + owner + ", read=k=>{try{const x=JSON.parse(localStorage.getItem('tongchuang.'+k+'Session.'+uid));return x?.owner===uid?x:null}catch(e){return null}};const task=read('clock'),pomo=read('pomo'),joined=document.getElementById('shared-classroom')?.hidden===false;";
    }
    /**
     * Returns a script whose result is true once the timer is stopped or paused. In the classroom
     * it clicks finish and pomodoro end; elsewhere it ends trial or durable clocks, gives false
     * while a timetable runs, and pauses the yanan timer.
     */
    private String pauseScript() {
        if (CLASSROOMS.equals(path(web.getUrl()))) {
            return "(()=>{" + teamTimers() + "if(task)document.getElementById('finish_button')?.click();if(pomo?.active)document.getElementById('pomo-end')?.click();return !read('clock')&&!read('pomo')?.active;})()";
        }
        return "(()=>{if(window.trialClock){window.rest?.();window.end?.();return !window.trialClock;}if(typeof window.clockKey==='function'&&'durableClock' in window){if(window.durableClock?.timetable)return false;if(window.durableClock){window.newtext?.();if(window.durableClock&&window.durableClock.phase!=='rest')window.settleTimerRecord?.(Date.now());window.end?.();}return !window.durableClock;}const t=window.YananApp?.timer?.();if(t&&!t.paused)document.querySelector('[data-action=timer-pause],[data-gk=timer-pause]')?.click();return !window.YananApp?.timer?.()||!!window.YananApp.timer().paused;})()";
    }
    /**
     * Incrementing generation first cancels any open still in flight, and room timers are paused
     * while the view still exists. Cookies are expired only when asked, and the activity returns
     * to its native room state.
     */
    void close(boolean clearCookies) {
        inlineCommunity = false;
        inlineBounds = null;
        ++generation;
        pauseForLock();
        closeView();
        if (clearCookies) clearCookieOrigin(cookieOrigin);
        activity.setRoom(activity.nativeRoom);
    }

    /**
     * Expires every cookie the manager reports for the origin, for example "a=1; b=2" becomes "a=;
     * Max-Age=0; Path=/" and the same for b; nothing happens when there are none.
     */
    private void clearCookieOrigin(String base) {
        CookieManager cookies = CookieManager.getInstance();
        String current = cookies.getCookie(base);
        if (current == null) return;
        for (String pair : current.split(";")) {
            String name = pair.split("=", 2)[0].trim();
            cookies.setCookie(base, name + "=; Max-Age=0; Path=/");
        }
    }

    /**
     * Unlike close, this leaves generation and cookies alone; it only resets per-view state,
     * clears the service's external clock and removes and destroys the view.
     */
    private void closeView() {
        roomBridgeKey = null;
        classroomUiKey = null;
        classroomJoined = false;
        exitPending = false;
        settlingWebRoom = false;
        if (StudyService.instance != null) StudyService.instance.setExternalClock(null);
        if (host != null) { activity.root.removeView(host); host = null; }
        if (web != null) { web.stopLoading(); web.destroy(); web = null; }
        owner = -1;
    }
    /**
     * Closes the panel and expires its cookies when the signed-in user changed or the snapshot
     * reports expired auth.
     */
    void checkOwner(JSONObject bundle) {
        JSONObject snapshot = bundle.optJSONObject("snapshot");
        if (host != null && (owner != activity.userId()
            || snapshot != null && snapshot.optBoolean("authExpired"))) close(true);
    }
    /**
     * Used before the view goes away: room timers other than the classroom's are paused in the
     * page.
     */
    void pauseForLock() {
        if (web != null && room(web.getUrl()) && !CLASSROOMS.equals(path(web.getUrl())))
            web.evaluateJavascript(pauseScript(), null);
    }

    /**
     * Reads classroom-ui.js from assets once (capped at 32768 bytes) and calls it with a fresh
     * random key. After it runs, the UI state is synced and the loading overlay is hidden once the
     * next frame is drawn. If the asset cannot be read, the overlay is hidden at once.
     */
    private void installClassroomUi(WebView source) {
        try {
            if (classroomUiScript == null) {
                try (InputStream input = activity.getAssets().open("web/classroom-ui.js")) {
                    classroomUiScript = new String(RuntimeHost.bytes(input, 32768),
                        StandardCharsets.UTF_8);
                }
            }
            String key = "qlClassroom" + UUID.randomUUID().toString().replace("-", "");
            classroomUiKey = key;
            source.evaluateJavascript(classroomUiScript + "(" + JSONObject.quote(key) + ")", ignored -> {
                if (web != source || !key.equals(classroomUiKey)) return;
                syncClassroomUi(source);
                source.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long requestId) {
                        if (web == source && key.equals(classroomUiKey)) loading.setVisibility(View.GONE);
                    }
                });
            });
        } catch (IOException ignored) {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Calls the classroom UI function, which returns JSON with joined and leaving flags. A change
     * in joined updates the chrome, and leaving while joined starts the exit flow back to the
     * lobby; a result that is not a JSON object is ignored.
     */
    private void syncClassroomUi(WebView source) {
        String key = classroomUiKey;
        if (key == null) return;
        source.evaluateJavascript("window[" + JSONObject.quote(key) + "]?.()", value -> {
            if (web != source || !key.equals(classroomUiKey)) return;
            try {
                JSONObject state = new JSONObject(value);
                boolean joined = state.optBoolean("joined");
                if (classroomJoined != joined) {
                    classroomJoined = joined;
                    updateChrome(source.getUrl());
                }
                if (joined && state.optBoolean("leaving")) requestRoomExit(this::returnToLobby);
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * Loads room-timer.js once and runs it for every classroom page under a new key, passing the
     * panel's owner.
     */
    private void installRoomBridge(WebView source) {
        try {
            if (roomBridgeScript == null) {
                try (InputStream input = activity.getAssets().open("web/room-timer.js")) {
                    roomBridgeScript = new String(RuntimeHost.bytes(input, 32768),
                        StandardCharsets.UTF_8);
                }
            }
            roomBridgeKey = "qlRoom" + UUID.randomUUID().toString().replace("-", "");
            source.evaluateJavascript(roomBridgeScript + "(" + JSONObject.quote(roomBridgeKey)
                + "," + owner + ")", null);
        } catch (IOException ignored) {
        }
    }

    /**
     * Pushes the native timer into the page and the page's timer state out to the service. Only
     * whitelisted timer fields are copied into the object the bridge receives. The bridge is
     * called only in the classroom while the activity is visible and no room action or exit is
     * pending.
     */
    void updateTimer(JSONObject bundle) {
        WebView source = web;
        if (source == null || !room(source.getUrl())) return;
        if (nativeTimerRoom(source.getUrl())) syncClassroomUi(source);
        JSONObject nativeTimer = bundle == null ? null : bundle.optJSONObject("timer"),
            sanitized = new JSONObject();
        if (nativeTimer != null) {
            for (String key : new String[]{"id", "mode", "phase", "paused", "elapsedSeconds",
                "remainingSeconds", "workSeconds", "restSeconds", "sharedPhase", "project"}) {
                try {
                    if (nativeTimer.has(key)) sanitized.put(key, nativeTimer.get(key));
                } catch (JSONException ignored) {
                }
            }
        }
        // The path and bridge key captured here detect a navigation or reinstall before the
        // bridge's answer arrives.
        String sourcePath = path(source.getUrl()), bridge = roomBridgeKey;
        if (bridge != null && nativeTimerRoom(sourcePath) && StudyActivity.visible
            && !roomActionPending && !exitPending) {
            source.evaluateJavascript("window[" + JSONObject.quote(bridge) + "]?.("
                + (nativeTimer == null ? "null" : sanitized) + ")", response -> {
                if (web != source || !bridge.equals(roomBridgeKey)
                    || !sourcePath.equals(path(source.getUrl())) || "null".equals(response)) return;
                int requestedOwner = owner;
                try {
                    JSONObject payload = new JSONObject().put("owner", requestedOwner)
                        .put("source", sourcePath).put("intent", new JSONObject(response));
                    // Set before the RPC starts and cleared in finally on the UI thread, so at
                    // most one room.timer request runs at a time.
                    roomActionPending = true;
                    RuntimeHost.IO.execute(() -> {
                        try {
                            JSONObject result = RuntimeHost.rpc("room.timer", payload);
                            if (!result.optBoolean("ok")) throw new IOException(result.optString("error"));
                            activity.runOnUiThread(() -> {
                                StudyService service = StudyService.instance;
                                // A successful action that returns a timer promotes the service to
                                // the foreground when it is not there already.
                                if (web == source && service != null && result.optJSONObject("data") != null
                                    && result.optJSONObject("data").optJSONObject("timer") != null
                                    && !service.foreground) service.promote("正在专注");
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> {
                                if (web == source && owner == requestedOwner) {
                                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } finally {
                            activity.runOnUiThread(() -> roomActionPending = false);
                        }
                    });
                } catch (Exception error) {
                    roomActionPending = false;
                }
            });
        }
        // Whatever the bridge did, the page's current timer state becomes the service's external
        // clock while this view is still shown.
        context(status -> {
            if (StudyService.instance != null && web == source) StudyService.instance.setExternalClock(status);
        });
    }

    /**
     * Evaluates a status script in the current room page and passes the parsed object to the
     * consumer. The consumer gets null when no room page is shown, the panel was replaced, or the
     * result is not a JSON object. The classroom reports its task and pomodoro sessions; other
     * rooms report clock, exam or yanan timer state.
     */
    void context(Consumer<JSONObject> consumer) {
        if (web == null || !room(web.getUrl())) { consumer.accept(null); return; }
        WebView source = web;
        String script = CLASSROOMS.equals(path(web.getUrl()))
            ? "(()=>{" + teamTimers() + "return {external:true,active:!!(task||pomo?.active),joined,paused:!!task?.paused,subject:'同窗笃学',status:(task||pomo)?.phase?.includes('rest')?'休息中':'剩余时间',task:task?.taskName||pomo?.footprint?.title||'',displayTime:document.getElementById(task?'timeshow':'pomo-timeshow')?.textContent?.trim()||''};})()"
            : "(()=>{const l=window.durableClock||window.trialClock;const t=location.pathname.startsWith('/space/room')?null:window.YananApp?.timer?.();const shared=typeof focusSessionActive!=='undefined'&&focusSessionActive;const webManaged=!!(shared||l?.timetable||window.QLFocusTimetable?.busy?.());const exam=document.getElementById('exam-phase-badge')?.textContent==='考试进行中';const special=document.querySelector('#ye-stage [data-ye=submit]')?.getClientRects().length?document.querySelector('#ye-clock'):null,clock=document.querySelector('#psr-readout,#yr-time,#exam-countdown,#timeshow');const time=(special||clock)?.textContent?.trim().match(/[0-9]{1,4}:[0-9]{2}(?::[0-9]{2})?/)?.[0]||'';return {external:true,active:!!(webManaged||l||t||exam||special),webManaged,paused:!!t?.paused,status:exam||special?'模拟考试':l?.phase==='rest'?'休息中':l?.phase==='stopwatch'?'已专注':'剩余时间',subject:t?.subjectName||l?.record?.learningModuleName||l?.record?.learningPlanTitle||'',task:t?.taskName||l?.record?.title||document.querySelector('#yr-now-task')?.textContent?.trim()||'',minuteDisplay:!!t&&!special,displayTime:time};})()";
        source.evaluateJavascript(script, response -> {
            JSONObject result = null;
            if (web == source) try { result = new JSONObject(response); } catch (Exception ignored) {}
            consumer.accept(result);
        });
    }
}
