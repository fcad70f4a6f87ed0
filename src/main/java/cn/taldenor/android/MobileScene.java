/*
 * Shows an immersive scene page in a full-screen WebView over the activity root, serving it only
 * from bundled assets and feeding it JSON patches. open builds the view and loads the page, and
 * onPageFinished clears loading and runs update with the activity's last bundle. update merges the
 * bundle snapshot with this user's stored preferences and passes the patch to deliver, which calls
 * a page function if it exists. The settings dialog saves preferences and calls update again. The
 * page calls back through the bridge to close the scene or open settings, and owner closes the
 * scene once the signed-in user changes.
 */
package cn.taldenor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

final class MobileScene {
    final StudyActivity activity;
    /**
     * owner is -1 while closed. loading is true from loadUrl until onPageFinished, and update does
     * nothing in that window. localSignature holds the last local image sent, so the image is
     * resent only when it changes.
     */
    WebView web; boolean loading=false; int owner=-1; String localSignature="";
    MobileScene(StudyActivity value){activity=value;}
    void bringToFront(){ if(web!=null)web.bringToFront(); }
    boolean opened(){ return web!=null; }
    /**
     * The key includes the user id, so each user keeps separate scene preferences.
     */
    String key(){ return "scene-"+activity.userId(); }
    /**
     * With nothing stored, the defaults are a black background and a visible timer. A parse
     * failure yields an empty object, so readers fall back on their optString/optBoolean defaults.
     */
    JSONObject preferences(){try{return new JSONObject(activity.getPreferences(Activity.MODE_PRIVATE).getString(key(),"{\"background\":\"black\",\"showTimer\":true}"));}catch(Exception error){return new JSONObject();}}
    void save(JSONObject value){ activity.getPreferences(Activity.MODE_PRIVATE).edit().putString(key(),value.toString()).apply(); }
    void open() {
        // This only opens while activity.room is true, and a second call while open does nothing.
        if (!activity.room || web != null) return;
        owner=activity.userId();
        // Clearing the signature makes the first update after opening send the local image again.
        localSignature="";
        web = StudyActivity.createWeb(activity);
        web.setBackgroundColor(Color.BLACK);
        web.addJavascriptInterface(new SceneBridge(), "QingluScene");
        web.setWebViewClient(new WebViewClient() {
            // Returning true blocks every navigation the page tries, so the view stays on one
            // page.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {return true;}
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Any request outside the bundled-asset origin gets an empty response.
                if (!"https://appassets.androidplatform.net".equals(uri.getScheme() + "://" + uri.getHost())) return StudyActivity.empty();
                String path = uri.getPath();
                // Paths containing ".." are refused, so lookups stay inside the web asset folder.
                if (path == null || path.contains("..")) return StudyActivity.empty();
                try {
                    // For example, /immersive.html opens web/immersive.html. A missing asset
                    // throws and becomes an empty response. Anything that is not .js, .css or
                    // .webp is served as text/html.
                    InputStream stream = activity.getAssets().open("web" + path);
                    String type = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".webp") ? "image/webp" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", stream);
                } catch (Exception error) {
                    return StudyActivity.empty();
                }
            }
            public void onPageFinished(WebView view, String url) { loading = false; update(activity.lastBundle); }
        });
        activity.root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loading = true;
        web.loadUrl("https://appassets.androidplatform.net/immersive.html");
    }
    void close() { if (web != null) { activity.root.removeView(web); web.removeJavascriptInterface("QingluScene"); web.destroy(); web = null; } owner=-1; }
    void visible(boolean visible){ if(web!=null)web.evaluateJavascript("window.__sceneVisible&&window.__sceneVisible("+visible+")",null); }
    void update(JSONObject bundle) {
        // This also skips while StudyActivity.visible is false.
        if (web == null || loading || bundle==null || !StudyActivity.visible) return;
        // After a user switch the scene closes instead of showing the previous user's settings.
        if(owner!=activity.userId()){close();return;}
        try {
            JSONObject snapshot = bundle.getJSONObject("snapshot");
            JSONObject settings = preferences();
            JSONObject patch = new JSONObject().put("preferences",settings).put("timer", snapshot.opt("timer")).put("serverTime", snapshot.opt("serverTime"));
            boolean animations = snapshot.getJSONObject("preferences").optBoolean("animations", true);
            float scale = Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1);
            boolean saving = activity.getSystemService(PowerManager.class).isPowerSaveMode();
            // Animations stay on only if the snapshot preference (default true) allows them, the
            // animator scale is nonzero and power saving is off; a scale of 0 turns them off.
            patch.put("animations", animations && scale != 0 && !saving);
            if(settings.optString("background","black").equals("local")){
                File file=activity.backgroundFile();
                // The signature is path plus modification time, so a newly picked image with a new
                // timestamp is sent once and then skipped.
                String signature=file.getPath()+":"+file.lastModified();
                if(!signature.equals(localSignature)){localSignature=signature;patch.put("localImage",activity.background());}
            }
            JSONObject timer=snapshot.optJSONObject("timer"),project=timer==null?null:timer.optJSONObject("project");
            // The task is an empty string when there is no timer or no project.
            patch.put("task", project==null?"":project.optString("title"));
            // While the workbench is open, delivery waits for its context callback and adds
            // "external" only when an item came back. Any exception before that point means
            // nothing is delivered.
            if(activity.workbench.opened())activity.workbench.context(item->{try{if(item!=null)patch.put("external",item);deliver(patch);}catch(Exception error){}});
            else deliver(patch);
        } catch (Exception error) {}
    }
    void deliver(JSONObject patch){if(web!=null)web.evaluateJavascript("window.__sceneUpdate&&window.__sceneUpdate("+patch+")",null);}
    void settings(){
        String[] names={"纯黑背景","星空动态","温暖书桌","本地图片"};
        String[] values={"black","stars","desk","local"};
        JSONObject settings=preferences();
        LinearLayout box=new LinearLayout(activity);box.setOrientation(LinearLayout.VERTICAL);
        int pad=(int)(18*activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad,4,pad,8);
        RadioGroup group=new RadioGroup(activity);
        for(int i=0;i<names.length;i++){
            // Ids start at 100, so the listener maps an id back to its values entry with id-100.
            RadioButton item=new RadioButton(activity);item.setText(names[i]);item.setId(100+i);
            item.setChecked(values[i].equals(settings.optString("background","black")));
            group.addView(item);
        }
        // Each choice is saved and pushed to the page at once, so the Done button only dismisses
        // the dialog.
        group.setOnCheckedChangeListener((view,id)->{
            try{settings.put("background",values[id-100]);save(settings);update(activity.lastBundle);}catch(Exception error){}
        });
        box.addView(group);
        CheckBox show=new CheckBox(activity);show.setText("显示计时数字");show.setChecked(settings.optBoolean("showTimer",true));
        show.setOnCheckedChangeListener((view,checked)->{try{settings.put("showTimer",checked);save(settings);update(activity.lastBundle);}catch(Exception error){}});
        box.addView(show);
        new AlertDialog.Builder(activity).setTitle("沉浸背景").setView(box).setPositiveButton("完成",null)
            .setNeutralButton("选择本地图片",(dialog,index)->{
                // The background is saved as local before the picker opens, so the choice is
                // already stored when the image arrives.
                try{settings.put("background","local");save(settings);activity.pick("scene-background","background",new JSONObject(),"image/*");}catch(Exception error){}
            }).show();
    }
    /**
     * JavaScript calls these methods off the UI thread, so each one posts its work to the UI
     * thread.
     */
    final class SceneBridge{
        @JavascriptInterface public void close(){activity.runOnUiThread(MobileScene.this::close);}
        @JavascriptInterface public void settings(){activity.runOnUiThread(MobileScene.this::settings);}
    }
}
