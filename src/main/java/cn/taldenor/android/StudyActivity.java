/*
 * Hosts the app's web interface in a WebView and serves bundled files from the app's "web" assets
 * under a fixed https origin. A JavaScript bridge sends each page request either to a native
 * handler on the UI thread or to a RuntimeHost RPC on its IO executor. Results go back through
 * reply(), which calls window.__qlReply with the request id and an ok/data/error object. Snapshot
 * bundles from sendBundle feed the scene, the workbench and the page, and the user id in the
 * latest bundle scopes stored files and guards file-picker results. Room mode switches the window
 * to black, immersive, landscape and screen-on.
 */
package cn.taldenor.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.system.Os;
import android.util.Base64;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class StudyActivity extends Activity {
    /**
     * Virtual host for the page: requests to it are answered from assets, and navigation inside it
     * stays in the WebView.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Points at the most recently created or resumed instance; onDestroy clears it only if it
     * still points at that instance.
     */
    static volatile StudyActivity current;
    static volatile boolean visible;
    WebView web;
    FrameLayout root;
    MobileWorkbench workbench;
    MobileScene scene;
    AppUpdate appUpdate;
    JSONObject lastBundle;
    /**
     * At most one file dialog is outstanding: a non-null pendingId means busy, and pendingOwner
     * records the user id at launch so a result that arrives for another account is rejected.
     */
    String pendingId, pendingKind;
    JSONObject pendingArgs; int pendingOwner;
    boolean summarySurface = false;
    /**
     * room drives window styling, orientation and insets, while nativeRoom records what the last
     * route asked for; the route handler applies it only while the workbench is closed.
     */
    boolean chromeHidden = false, gameFull = false, pinned = false, room = false, nativeRoom = false;
    String route = "today", previousRoute = "today";
    /**
     * Values read from the saved instance state in onCreate and consumed later, once a bundle
     * shows which user is signed in.
     */
    boolean restoring = false;
    String restoredRoute = "";
    boolean restoreScene = false;
    int restoreOwner = -1;
    String restoreWorkbench = "";

    /**
     * previousRoute is read before any route request overwrites the stored value, so the "mobile"
     * reply can report it as lastPage.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); current = this; visible = true; previousRoute = getPreferences(MODE_PRIVATE).getString("route","today");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startService(new Intent(this, StudyService.class));
        web = createWeb(this);
        web.addJavascriptInterface(new NativeBridge(), "QingluNative");
        root = new FrameLayout(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // On API 33 and later, back gestures come through the dispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleBack);
        workbench = new MobileWorkbench(this); scene = new MobileScene(this); appUpdate=new AppUpdate(this);
        // Each restore field falls back to an empty or neutral value when there is no saved state,
        // so a fresh start restores nothing.
        restoring=saved!=null;
        restoredRoute=saved==null?"":saved.getString("route","today");
        restoreScene=saved!=null&&saved.getBoolean("scene",false);
        restoreOwner=saved!=null?saved.getInt("owner",-1):-1;
        restoreWorkbench=saved!=null?saved.getString("workbench",""):"";
        // In room mode, system-bar insets are dropped, but display-cutout safe insets are still
        // applied through max. For example, a room with an 80px top cutout gets 80px top padding,
        // and outside a room a 63px status bar under an 80px cutout also gives 80px.
        root.setOnApplyWindowInsetsListener((view,insets)->{
            int left=room?0:insets.getSystemWindowInsetLeft(),top=room?0:insets.getSystemWindowInsetTop(),
                right=room?0:insets.getSystemWindowInsetRight(),bottom=room?0:insets.getSystemWindowInsetBottom();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){DisplayCutout cutout=insets.getDisplayCutout();left=Math.max(left,cutout.getSafeInsetLeft());right=Math.max(right,cutout.getSafeInsetRight());top=Math.max(top,cutout.getSafeInsetTop());bottom=Math.max(bottom,cutout.getSafeInsetBottom());}
            root.setPadding(left,top,right,bottom);
            return insets;
        });
        // Window styling is applied before the first page load so the page starts with the correct
        // system bars.
        immersive(); web.loadUrl(ORIGIN + "/index.html");
    }
    /**
     * JavaScript and DOM storage are on, while file and content access, mixed content, automatic
     * popups and zoom are off; all page files are expected from the intercepted asset origin.
     */
    static WebView createWeb(Context c){WebView.setWebContentsDebuggingEnabled(false);WebView v=new WebView(c);WebSettings s=v.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);s.setAllowFileAccess(false);s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);s.setJavaScriptCanOpenWindowsAutomatically(false);s.setMediaPlaybackRequiresUserGesture(false);s.setSupportZoom(false);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)s.setSafeBrowsingEnabled(true);v.setBackgroundColor(Color.rgb(242,246,239));
        v.setWebViewClient(new WebViewClient(){
            // Only https requests to the asset host are served here; returning null lets the
            // WebView load anything else itself. A null path or one containing ".." gets an empty
            // 404. The MIME type comes from the extension, defaulting to text/html, so
            // "/img/a.webp" is served as image/webp from assets "web/img/a.webp". Any open failure
            // also yields a 404.
            public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){Uri u=r.getUrl();if(!"https".equals(u.getScheme())||!"appassets.androidplatform.net".equals(u.getHost()))return null;String p=u.getPath();if(p==null||p.contains(".."))return empty();try{String t=p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":p.endsWith(".svg")?"image/svg+xml":p.endsWith(".webp")?"image/webp":p.endsWith(".jpg")?"image/jpeg":p.endsWith(".mp3")?"audio/mpeg":p.endsWith(".png")?"image/png":p.endsWith(".ttf")?"font/ttf":"text/html";return new WebResourceResponse(t,"UTF-8",c.getAssets().open("web"+p));}catch(Exception e){return empty();}}
            // Navigation inside the origin proceeds in the WebView. Other https links open in an
            // external app only if the user tapped them, and every other URL is blocked by
            // returning true.
            public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){String u=r.getUrl().toString();if(u.startsWith(ORIGIN+"/"))return false;if(r.hasGesture()&&"https".equals(r.getUrl().getScheme())){try{c.startActivity(new Intent(Intent.ACTION_VIEW,r.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}catch(Exception ignored){}}return true;}
        });return v;}
    /**
     * 404 response with no headers and a zero-length body, used for rejected or missing asset
     * paths.
     */
    static WebResourceResponse empty(){return new WebResourceResponse("text/plain","UTF-8",404,"Not found",new HashMap<>(),new ByteArrayInputStream(new byte[0]));}
    /**
     * Room mode hides the status and navigation bars with sticky immersive flags; otherwise the
     * status bar uses dark icons on a light color. On API 28 and later, content may extend into
     * short-edge cutouts, and the inset listener pads it back out.
     */
    @SuppressWarnings("deprecation")
    void immersive(){getWindow().setStatusBarColor(Color.rgb(247,248,242));getWindow().setNavigationBarColor(room?Color.BLACK:Color.rgb(247,248,242));int flags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE|(room?View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);getWindow().getDecorView().setSystemUiVisibility(flags);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){WindowManager.LayoutParams p=getWindow().getAttributes();p.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(p);}}
    /**
     * Regaining focus reapplies the flags, because the system can reset system UI visibility while
     * the window is unfocused.
     */
    @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)immersive();}
    /**
     * The service is restarted if its static instance is gone, then the page is told it is
     * visible. The resume lifecycle RPC runs on the IO executor, and its failures are ignored.
     */
    @Override public void onResume(){super.onResume();current=this;visible=true;if(StudyService.instance==null)startService(new Intent(this,StudyService.class));if(web!=null){web.onResume();web.evaluateJavascript("window.__qlVisible&&window.__qlVisible(true)",null);}
        if(scene!=null)scene.visible(true);RuntimeHost.IO.execute(()->{try{RuntimeHost.rpc("lifecycle",new JSONObject().put("event","resume"));}catch(Exception ignored){}});}
    /**
     * The page and scene are told they are hidden before super.onPause.
     */
    @Override public void onPause(){visible=false;if(web!=null){web.evaluateJavascript("window.__qlVisible&&window.__qlVisible(false)",null);}if(scene!=null)scene.visible(false);super.onPause();}
    /**
     * Room audio stops only when this is still the current instance and it is finishing, so
     * recreation after a configuration change keeps playback. The bridge is removed before the
     * WebView is destroyed.
     */
    @Override public void onDestroy(){if(current==this){if(room&&isFinishing())stopRoomAudio();current=null;}if(appUpdate!=null)appUpdate.close();if(workbench!=null)workbench.close(false);if(scene!=null)scene.close();if(web!=null){web.removeJavascriptInterface("QingluNative");web.destroy();}super.onDestroy();}
    @Override public void onBackPressed(){handleBack();}
    /**
     * Back is handled by the first layer that owns the screen: the page for the summary surface or
     * an inline workbench, then an open scene, then an open workbench. Otherwise the page is
     * asked, and any result other than the string "true" sends the task to the background instead
     * of finishing.
     */
    void handleBack(){if(summarySurface||(workbench!=null&&workbench.inline()))web.evaluateJavascript("window.__androidBack&&window.__androidBack()",null);else if(scene!=null&&scene.opened())scene.close();else if(workbench!=null&&workbench.opened())workbench.back();else web.evaluateJavascript("window.__androidBack?window.__androidBack():false",value->{if(!"true".equals(value))moveTaskToBack(true);});}
    /**
     * Rewrites the snapshot's preferences in place before storing it. roomFrameRate is capped at
     * 15 on low-RAM, small-heap or power-saving devices and at 30 otherwise, so a preference of 24
     * becomes 15 on a low device and 60 becomes 30 elsewhere; low devices are also forced to low
     * room quality. A missing key skips this tuning, but the bundle is still stored.
     */
    void sendBundle(JSONObject snapshot){
        try{JSONObject snap=snapshot.getJSONObject("snapshot");JSONObject pref=snap.getJSONObject("preferences");ActivityManager am=(ActivityManager)getSystemService(ACTIVITY_SERVICE);boolean low=am.isLowRamDevice()||am.getMemoryClass()<192||((PowerManager)getSystemService(POWER_SERVICE)).isPowerSaveMode();pref.put("roomFrameRate",Math.min(pref.optInt("roomFrameRate",24),low?15:30));if(low)pref.put("roomQuality","low");}catch(Exception ignored){}lastBundle=snapshot;
        // Restore a preserved workbench only once its owner is verified.
        if(!restoreWorkbench.isEmpty()&&userId()>0&&userId()==restoreOwner){String path=restoreWorkbench;restoreWorkbench="";workbench.restore(path);}
        // The saved scene reopens only once room mode is back and the bundle belongs to the same
        // user; the flag stays set until that happens.
        if(restoreScene&&room&&userId()==restoreOwner){restoreScene=false;scene.open();}
        if(scene!=null)scene.update(snapshot);
        // Ownership is checked on every bundle, and the workbench timer is refreshed only while
        // the workbench is open.
        if(workbench!=null){workbench.checkOwner(snapshot);if(workbench.opened())workbench.updateTimer(snapshot.optJSONObject("snapshot"));}
        // The page receives bundles only while visible, but lastBundle always keeps the newest one
        // for userId() and later calls.
        if(web!=null&&visible)web.evaluateJavascript("window.__qlBundle&&window.__qlBundle("+snapshot.toString()+")",null);
    }
    /**
     * Posts to the UI thread so IO tasks can call it. The id is passed through JSONObject.quote to
     * form a JavaScript string literal, and an exception without a message gets a fixed fallback
     * text.
     */
    void reply(String id,Object data,Exception error){runOnUiThread(()->{if(web==null)return;try{JSONObject o=new JSONObject().put("ok",error==null);if(error==null)o.put("data",data==null?JSONObject.NULL:data);else o.put("error",error.getMessage()==null?"操作未完成，请重试":error.getMessage());web.evaluateJavascript("window.__qlReply&&window.__qlReply("+JSONObject.quote(id)+","+o+")",null);}catch(Exception ignored){}});}
    /**
     * Runs on the UI thread and turns any thrown exception into an error reply. Cases that launch
     * a dialog or other asynchronous work reply later instead of here.
     */
    void nativeAction(String id,String name,JSONObject a){try{switch(name){
    // Install passes the request id to appUpdate.start without replying here; the downloads action
    // replies at once, and any other action is rejected.
    case "app-update": if("install".equals(a.optString("action"))) appUpdate.start(id); else if("downloads".equals(a.optString("action"))) {appUpdate.openDownloadPage();reply(id,true,null);} else throw new IOException("更新操作无效");break;
    case "inline-community": workbench.inlineCommunity(a,id);break;
    case "summary-surface":summarySurface=a.optBoolean("visible");
        // Raising the summary surface puts the WebView above the native workbench and scene views;
        // hiding it puts those views back in front.
        if(summarySurface)web.bringToFront(); else {workbench.bringToFront();scene.bringToFront();}reply(id,true,null);break;
    // The RPC runs on the IO executor, and a result without ok=true is converted into an error
    // reply.
    case "finish-room":RuntimeHost.IO.execute(()->{try{JSONObject result=RuntimeHost.rpc("room.finish",new JSONObject().put("timerId",a.getString("timerId")));if(!result.optBoolean("ok"))throw new IOException(result.optString("error"));reply(id,result.optJSONObject("data"),null);}catch(Exception error){reply(id,null,error);}});break;
    // The route is saved for the next launch. Room mode is requested only for the workspace and
    // classrooms views and is applied right away only while the workbench is closed.
    case "route":route=a.optString("view","today");getPreferences(MODE_PRIVATE).edit().putString("route",route).apply();nativeRoom=a.optBoolean("room")&&(route.equals("workspace")||route.equals("classrooms"));if(!workbench.opened())setRoom(nativeRoom);reply(id,true,null);break;
    // Selecting a file starts a picker and returns without replying, because onActivityResult
    // replies instead.
    case "music":if(StudyService.instance==null)throw new IOException("音频服务正在准备");if("select".equals(a.optString("action"))){pick(id,"music",a,"audio/*");return;}StudyService.instance.audio.source(false);reply(id,true,null);break;
    // startPage is stored only if it is one of the three accepted values. The reply combines the
    // stored settings with the route from the previous session and, after a restore, the restored
    // view.
    case "mobile":if("clear-cache".equals(a.optString("action"))){web.clearCache(true);reply(id,true,null);break;}if("save".equals(a.optString("action"))&&Arrays.asList("today","workspace","last").contains(a.optString("startPage")))getPreferences(MODE_PRIVATE).edit().putString("startPage",a.optString("startPage")).apply();if("save".equals(a.optString("action"))&&a.has("focusMusic"))getSharedPreferences("native",MODE_PRIVATE).edit().putBoolean("focusMusic",a.optBoolean("focusMusic")).apply();JSONObject m=new JSONObject().put("onboarded",true).put("mobileOnboarded",getPreferences(MODE_PRIVATE).getBoolean("mobileOnboarded",false)).put("startPage",getPreferences(MODE_PRIVATE).getString("startPage","today")).put("lastPage",previousRoute).put("focusMusic",getSharedPreferences("native",MODE_PRIVATE).getBoolean("focusMusic",false));if("save".equals(a.optString("action"))&&a.has("mobileOnboarded"))getPreferences(MODE_PRIVATE).edit().putBoolean("mobileOnboarded",a.optBoolean("mobileOnboarded")).apply();if(!restoredRoute.isEmpty())m.put("restoredView",restoredRoute);reply(id,m,null);break;
    // Open actions return without replying, leaving the reply to the workbench; the other actions
    // reply at once.
    case "cloud":String op=a.optString("action");if(op.equals("open")){if(a.optString("page").equals("classroom-teams"))workbench.openTeams(id);else workbench.open(a.optString("page"),id);return;}if(op.equals("back")||op.equals("close"))workbench.back();else if(op.equals("refresh"))workbench.refresh();reply(id,true,null);break;
    // With no settings or close action, the scene opens only in room mode, but the reply is true
    // in either case.
    case "scene":if("settings".equals(a.optString("action")))scene.settings();else if("close".equals(a.optString("action")))scene.close();else if(room)scene.open();reply(id,true,null);break;
    // Each toggle flips its flag, tells the page or window, and replies with the new state; an
    // unknown action replies false.
    case "window":String w=a.optString("action");if(w.equals("minimize")||w.equals("hide")){moveTaskToBack(true);reply(id,true,null);}
        else if(w.equals("fullscreen")){chromeHidden=!chromeHidden;web.evaluateJavascript("window.__qlFullscreen&&window.__qlFullscreen("+chromeHidden+")",null);reply(id,chromeHidden,null);}
        else if(w.equals("pin")){pinned=!pinned;if(pinned)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);reply(id,pinned,null);}
        else if(w.equals("game-fullscreen")){gameFull=!gameFull;web.evaluateJavascript("window.__qlGameFullscreen&&window.__qlGameFullscreen("+gameFull+")",null);reply(id,gameFull,null);}else reply(id,false,null);break;
    case "guide":showGuide();reply(id,true,null);break;
    case "permission":openPermission(a.optString("kind"));reply(id,true,null);break;
    // Playback-starting actions are refused outside a room; the reply carries whatever the audio
    // controller's action returns.
    case "audio":if(StudyService.instance==null)throw new IOException("音频服务正在准备");String act=a.optString("action");if(!room&&Arrays.asList("play","toggle","next","previous","noise").contains(act))throw new IOException("请在教室内播放音频");reply(id,StudyService.instance.audio.action(a),null);break;
    // Maps the page name to a fixed external web page, falling back to the site's home page for
    // unknown names.
    case "external":openExternal(a.optString("page").equals("update")?"https://www.vendor.example/update":a.optString("page").equals("tools")||a.optString("page").equals("support")?"https://www.vendor.example/tools":a.optString("page").equals("account")?"https://www.vendor.example/usercenter":"https://www.vendor.example/");reply(id,true,null);break;
    // Clear replies null, select opens an image picker, and any other action replies with the
    // current background as a data URL or null.
    case "background":if("clear".equals(a.optString("action"))){backgroundFile().delete();reply(id,null,null);}else if("select".equals(a.optString("action")))pick(id,"background",a,"image/*");else reply(id,background(),null);break;
    // kind must be start or end. A duration outside 0.5–15 seconds is rejected, and the value is
    // stored as "cue-start" or "cue-end", defaulting to 2 when absent. Clear removes the custom
    // sound file, and every non-select action replies with the current cue state.
    case "cue":String k=a.optString("kind");if(!k.equals("start")&&!k.equals("end"))throw new IOException("提示音类型无效");if(a.optString("action").equals("select")){pick(id,"cue",a,"audio/*");return;}if(a.optString("action").equals("duration")){float s=(float)a.optDouble("value",2);if(s<0.5f||s>15f)throw new IOException("提示音时长为 0.5–15 秒");getSharedPreferences("native",MODE_PRIVATE).edit().putFloat("cue-"+k,s).apply();}if(a.optString("action").equals("clear")) new File(getFilesDir(),"cue-"+k).delete();reply(id,cues(),null);break;
    // The data URL is checked before any dialog opens: length, base64 PNG pattern, the PNG
    // signature bytes, and exact 1080×1440 dimensions read with a bounds-only decode. The bytes
    // are written later from pendingArgs once the user picks a location.
    case "saveImage":if(pendingId!=null)throw new IOException("请先完成当前文件选择");String dataUrl=a.optString("png");if(dataUrl.length()>1900000||!dataUrl.matches("^data:image/png;base64,[A-Za-z0-9+/=]+$"))throw new IOException("分享图片无效");byte[] png=Base64.decode(dataUrl.substring(dataUrl.indexOf(',')+1),Base64.DEFAULT);if(png.length<24||png[0]!=(byte)137||png[1]!='P'||png[2]!='N'||png[3]!='G')throw new IOException("图片格式无效");BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(png,0,png.length,bounds);if(bounds.outWidth!=1080||bounds.outHeight!=1440)throw new IOException("图片尺寸无效");pendingOwner=userId();pendingId=id;pendingKind="report";pendingArgs=a;startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE,"青路学习报告.png"),501);break;
    // Records the pending export and asks for a JSON save location; the data is fetched and
    // written in onActivityResult.
    case "exportData":if(pendingId!=null)throw new IOException("请先完成当前文件选择");pendingOwner=userId();pendingId=id;pendingKind="export";startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE,"青路数据备份.json"),501);break;
    default: }}catch(Exception error){reply(id,null,error);}}
    /**
     * Open and create dialogs share request code 501, and pendingKind tells them apart when the
     * result arrives.
     */
    void pick(String id,String kind,JSONObject args,String type)throws Exception{if(pendingId!=null)throw new IOException("请先完成当前文件选择");pendingOwner=userId();pendingId=id;pendingKind=kind;pendingArgs=args;startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),501);}
    @Override public void onActivityResult(int request,int result,Intent data){
        // Results with another request code, or with nothing pending, are ignored.
        super.onActivityResult(request,result,data);if(request!=501||pendingId==null)return;
        // Pending state is cleared before any asynchronous work, so a new dialog can be started
        // while this result is still being processed.
        String id=pendingId,kind=pendingKind;JSONObject args=pendingArgs;pendingId=null;pendingKind=null;pendingArgs=null;
        // On cancel, the background and cue pickers reply with their unchanged state and the
        // others reply null. Otherwise the work moves to the IO executor, which first rejects the
        // result if the signed-in user changed.
        if(result!=RESULT_OK||data==null){try{reply(id,kind.equals("background")?background():kind.equals("cue")?cues():JSONObject.NULL,null);}catch(Exception error){reply(id,null,error);}return;}Uri uri=data.getData();int expectedOwner=pendingOwner;RuntimeHost.IO.execute(()->{try{if(expectedOwner!=userId())throw new IOException("账号已切换，请重新选择文件");
            // Music is copied to a temporary file and renamed into place; the temporary file is always removed.
            if(kind.equals("music")){File store=new File(getFilesDir(),"music-"+expectedOwner);File staging=File.createTempFile("music-",null,getFilesDir());try{try(InputStream in=getContentResolver().openInputStream(uri);OutputStream out=new FileOutputStream(staging)){if(in==null)throw new IOException("无法读取所选音频");byte[] buf=new byte[65536];long total=0;for(int read;(read=in.read(buf))!=-1;){total+=read;if(total>128L*1024*1024)throw new IOException("本地音频不能超过128 MB");out.write(buf,0,read);}if(total==0)throw new IOException("所选音频为空");}if(expectedOwner!=userId())throw new IOException("账号已切换，请重新选择音乐");Os.rename(staging.getPath(),store.getPath());}finally{staging.delete();}runOnUiThread(()->{if(expectedOwner!=userId()||StudyService.instance==null)reply(id,null,new IOException("账号已切换"));else{StudyService.instance.audio.owner=expectedOwner;StudyService.instance.audio.source(true);reply(id,true,null);}});return;}
            // The report bytes are decoded again from the validated data URL kept in args.
            if(kind.equals("report")){byte[] report=Base64.decode(args.getString("png").split(",",2)[1],Base64.DEFAULT);try(OutputStream out=getContentResolver().openOutputStream(uri)){if(out==null)throw new IOException("无法写入所选位置");out.write(report);}reply(id,true,null);return;}
            // Export data is fetched by RPC only after the location was chosen, then written as
            // UTF-8 JSON text.
            if(kind.equals("export")){JSONObject exported=RuntimeHost.rpc("export",new JSONObject());if(!exported.optBoolean("ok"))throw new IOException(exported.optString("error"));try(OutputStream out=getContentResolver().openOutputStream(uri)){out.write(exported.get("data").toString().getBytes("UTF-8"));}reply(id,true,null);return;}
            // Reading is capped at 20 MB for backgrounds and 8 MB for cue sounds.
            byte[] bytes;try(InputStream in=getContentResolver().openInputStream(uri)){bytes=RuntimeHost.bytes(in,kind.equals("background")?20*1024*1024:8*1024*1024);}
            // inSampleSize starts at 0, treated as 1, and doubles until the longest side divided
            // by it is at most 2400. For a 6000×4000 image, 6000 and 3000 exceed 2400, so the loop
            // stops at 4 and the image decodes to 1500×1000. The result is re-encoded as JPEG at
            // quality 88, and ownership is checked again before writing.
            if(kind.equals("background")){BitmapFactory.Options opts=new BitmapFactory.Options();opts.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(bytes,0,bytes.length,opts);if(opts.outWidth<1)throw new IOException("图片格式无法读取");BitmapFactory.Options out=new BitmapFactory.Options();while(Math.max(opts.outWidth,opts.outHeight)/Math.max(1,out.inSampleSize)>2400)out.inSampleSize=Math.max(1,out.inSampleSize)*2;Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,out);if(bitmap==null)throw new IOException("图片无法读取");ByteArrayOutputStream jpeg=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,88,jpeg);bitmap.recycle();if(expectedOwner!=userId())throw new IOException("账号已切换，请重新选择文件");RuntimeHost.write(new File(getFilesDir(),"background-"+expectedOwner+".jpg"),jpeg.toByteArray());}
            else RuntimeHost.write(new File(getFilesDir(),"cue-"+args.getString("kind")),bytes);
            // Replies with the refreshed state, so the page can update directly from it.
            reply(id,kind.equals("background")?background():cues(),null);
        }catch(Exception error){reply(id,null,error);}});
    }
    /**
     * Returns the current user's background as a JPEG data URL, or null when the file is absent;
     * at most 8 MB is read.
     */
    String background()throws Exception{File f=backgroundFile();if(!f.exists())return null;try(InputStream in=new FileInputStream(f)){return "data:image/jpeg;base64,"+Base64.encodeToString(RuntimeHost.bytes(in,8*1024*1024),Base64.NO_WRAP);}}
    /**
     * Gives each cue its duration, whether a custom file exists, and a native source name, for
     * example {"start":{"seconds":2,"custom":false,"source":""}}.
     */
    JSONObject cues()throws Exception{JSONObject out=new JSONObject();for(String k:new String[]{"start","end"}){File f=new File(getFilesDir(),"cue-"+k);out.put(k,new JSONObject().put("seconds",getSharedPreferences("native",MODE_PRIVATE).getFloat("cue-"+k,2f)).put("custom",f.exists()).put("source",f.exists()?"native:"+k:""));}return out;}
    /**
     * If no app can open the URL, a dialog is shown instead of letting the exception escape.
     */
    void openExternal(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception error){new AlertDialog.Builder(this).setMessage("没有可用的浏览器，请安装浏览器后重试。").setPositiveButton("知道了",null).show();}}
    /**
     * On API 33 and later, notifications are first requested as a runtime permission if not yet
     * granted; otherwise the matching settings screen opens. Unknown kinds open app details, and
     * any failure falls back to general settings.
     */
    void openPermission(String kind){try{Intent i;switch(kind){case "notifications":if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},601);return;}i=new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,getPackageName());break;case "overlay":i=new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+getPackageName()));break;case "battery":i=new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName()));break;default:i=new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName()));}startActivity(i);}catch(Exception e){startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));}}
    /**
     * The positive button opens the help page in the workbench with no request id, since no page
     * request is waiting.
     */
    void showGuide(){new AlertDialog.Builder(this).setTitle("青路云自习").setMessage("在首页安排任务，在自习空间选择教室。进入教室后横屏学习。通知和悬浮窗权限可在「我的」的设置中开启。").setPositiveButton("打开使用指南",(dialog,which)->workbench.open("help",null)).setNegativeButton("关闭",null).show();}
    /**
     * After stopping playback, pushes the new audio state to the page so its controls match.
     */
    void stopRoomAudio(){StudyService service=StudyService.instance;if(service==null)return;service.audio.stopPlayback();if(web!=null)web.evaluateJavascript("window.__qlAudio?.("+service.audio.state()+")",null);}
    void setRoom(boolean value){setRoom(value,false);}
    /**
     * Leaving a room stops audio and closes the scene. Orientation is user-chosen when free,
     * sensor landscape in a room and portrait otherwise, and it is set only when it changes.
     * Insets are requested again because padding depends on room.
     */
    void setRoom(boolean value,boolean free){if(room&&!value)stopRoomAudio();if(!value&&scene!=null)scene.close();room=value;if(root!=null)root.setBackgroundColor(room?Color.BLACK:Color.rgb(247,248,242));if(room)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);int orientation=free?ActivityInfo.SCREEN_ORIENTATION_FULL_USER:value?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;if(getRequestedOrientation()!=orientation)setRequestedOrientation(orientation);immersive();if(root!=null)root.requestApplyInsets();}
    /**
     * Reapplies window styling and insets after a configuration change, since the activity is not
     * recreated for it.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);immersive();if(root!=null)root.requestApplyInsets();}
    /**
     * The owner id is saved with the state so it can be restored only for the same account.
     */
    @Override public void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("route",route);out.putBoolean("scene",scene!=null&&scene.opened());out.putInt("owner",userId());out.putString("workbench",workbench==null?"":workbench.savedPath());}
    /**
     * Returns 0 when no bundle, snapshot or user is known, so callers comparing against a positive
     * id treat that as signed out.
     */
    int userId(){JSONObject snapshot=lastBundle==null?null:lastBundle.optJSONObject("snapshot"),user=snapshot==null?null:snapshot.optJSONObject("user");return user==null?0:user.optInt("id");}
    /**
     * Backgrounds are stored per user. A legacy unowned background.jpg is copied once to the first
     * signed-in user who has no background, and the background-owner marker stops any later user
     * from claiming it. Copy errors are ignored, and with user 0 no migration happens.
     */
    File backgroundFile(){File current=new File(getFilesDir(),"background-"+userId()+".jpg"),legacy=new File(getFilesDir(),"background.jpg"),legacyOwner=new File(getFilesDir(),"background-owner");if(userId()>0&&!current.exists()&&legacy.exists()&&!legacyOwner.exists())try{try(InputStream input=new FileInputStream(legacy)){RuntimeHost.write(current,RuntimeHost.bytes(input,8*1024*1024));}RuntimeHost.write(legacyOwner,String.valueOf(userId()).getBytes("UTF-8"));}catch(Exception ignored){}return current;}
    /**
     * Bridge methods run on a WebView background thread, so work is posted to the UI thread or the
     * IO executor. Oversized ids or payloads are dropped without a reply. Native actions go to
     * nativeAction, while commands are checked against an install in progress, an external focus
     * session and a list of blocked routes. Login, logout and environment commands close the
     * workbench, and update downloads must be browser links on two allowed host prefixes.
     */
    final class NativeBridge{@JavascriptInterface public String version(){return BuildConfig.VERSION;}@JavascriptInterface public void request(String id,String action,String encoded){if(id.length()>80||encoded.length()>2_000_000)return;JSONObject arg;try{arg=new JSONObject(encoded);}catch(Exception error){reply(id,null,error);return;}if(Arrays.asList("window","guide","permission","background","cue","exportData","saveImage","external","audio","route","mobile","cloud","scene","app-update","music","finish-room","summary-surface","inline-community").contains(action)){runOnUiThread(()->nativeAction(id,action,arg));return;}if(action.equals("command")&&Arrays.asList("timer.start","timer.resume").contains(arg.optString("action"))&&appUpdate.busy()){reply(id,null,new IOException("请先完成或取消安装更新"));return;}if(action.equals("command")&&"timer.start".equals(arg.optString("action"))&&StudyService.instance!=null&&StudyService.instance.externalRunning){reply(id,null,new IOException("请先暂停或结束专属教室中的专注"));return;}if(action.equals("command")&&"timer.start".equals(arg.optString("action"))&&StudyService.instance!=null)runOnUiThread(()->{if(visible)StudyService.instance.promote("专注准备中");});RuntimeHost.IO.execute(()->{try{String route=action.equals("command")?arg.getString("action"):action;if(Arrays.asList("web.auth","web.expired","lifecycle","export","updates.canInstall","room.timer","room.finish").contains(route))throw new IOException("请求不在许可范围");if(action.equals("command")&&Arrays.asList("login","logout","environment").contains(route))runOnUiThread(()->workbench.close(true));JSONObject result=RuntimeHost.rpc(route,action.equals("command")?arg.optJSONObject("args"):arg);if(!result.optBoolean("ok"))throw new IOException(result.optString("error","操作失败"));Object data=result.opt("data");if(action.equals("updates")&&"download".equals(arg.optString("action"))){JSONObject download=(JSONObject)data;if(!"browser".equals(download.optString("kind")))throw new IOException("请在升级页面下载安装包");String url=download.getString("url");if(!(url.startsWith("https://pan.baidu.com/s/")||url.startsWith("https://pan.quark.cn/s/")))throw new IOException("下载链接无效");runOnUiThread(()->openExternal(url));reply(id,true,null);return;}reply(id,data,null);}catch(Exception error){reply(id,null,error);}});}}
}
