/*
 * Runs two windows drawn over other apps for the study service: a small floating timer panel and a
 * WebView pet that wanders the screen. update() reads a state JSON and shows, refreshes or removes
 * each window based on overlay permission, whether the main activity is visible, and the pet
 * preferences. A Runnable on the main thread repeats every 50 ms, choosing walk targets, moving
 * the pet toward them and pushing its state into the page script. Touch listeners let both windows
 * be dragged, and a dragged pet's position is saved as an anchor it returns to.
 */
package cn.taldenor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

final class OverlayWindows {
  final StudyService service;
  final WindowManager windows;
  final Handler handler = new Handler(Looper.getMainLooper());
  LinearLayout floating;
  TextView task, clock;
  WebView pet;
  WindowManager.LayoutParams fp, pp;
  JSONObject petConfig = new JSONObject();
  String message = "";
  /**
   * walking means moving toward targetX/targetY; pausedAway means the pet finished a random walk
   * and will head back next; returning marks a walk toward the anchor or the default corner.
   */
  boolean floatAdded, petAdded, dragging, walking, returning, pausedAway, anchored;
  int direction = 1, targetX, targetY, anchorX, anchorY;
  /**
   * next is when the idle pet may start its next walk, last is the previous tick time, and idle is
   * when the pet last stopped, which drives the sleeping flag.
   */
  long next, last, idle;
  /**
   * Last state JSON sent to the page, so an unchanged state is not sent again.
   */
  String signature = "";
  final Random random = new Random();
  final Runnable step = new Runnable() { public void run() {
    long now = System.currentTimeMillis(); int f = petConfig.optInt("frequency", 3);
    if (petAdded && !dragging) {
      // A frequency of 0 halts a walk in progress at once instead of letting it finish.
      if (walking && f == 0) { walking = false; pausedAway = false; next = now + rest(); }
      if (!walking && now >= next) {
        Point p = area();
        // After a random walk the pet goes back to its saved anchor or, without one, to 18 dp from
        // the right and 120 dp above the bottom. For fish only x is random and y stays the same.
        if (pausedAway) { targetX = anchored ? anchorX : p.x - pp.width - dp(18); targetY = anchored ? anchorY : p.y - pp.height - dp(120); returning = true; }
        else if (f > 0) { targetX = random.nextInt(Math.max(1, p.x - pp.width)); targetY = petConfig.optString("type").equals("fish") ? pp.y : random.nextInt(Math.max(1, p.y - pp.height)); returning = false; }
        else { next = now + rest(); targetX = pp.x; targetY = pp.y; }
        // Targets are clamped the same way as the window so the pet can never aim off screen.
        targetX = Math.max(0, Math.min(p.x - pp.width, targetX)); targetY = Math.max(0, Math.min(p.y - pp.height, targetY));
        walking = targetX != pp.x || targetY != pp.y; direction = targetX < pp.x ? -1 : 1;
      }
      if (walking) {
        double dx = targetX - pp.x, dy = targetY - pp.y, d = Math.hypot(dx, dy);
        // Moves 60 dp per second, with the elapsed time capped at 0.1 s. At density 2 a 50 ms tick
        // moves 120 × 0.05 = 6 px, and after a long stall at most 12 px.
        double speed = dp(60) * Math.min(.1, (now - last) / 1000d);
        // Arrival within 3 dp ends the walk. After a random walk the pet pauses 3000 ms before
        // returning; after a return it rests for a frequency-based time.
        if (d < dp(3)) { walking = false; pausedAway = !returning; idle = now; next = now + (pausedAway ? 3000 : rest()); }
        else { pp.x += (int) Math.round(dx / d * Math.min(d, speed)); pp.y += (int) Math.round(dy / d * Math.min(d, speed)); clamp(pp); try { windows.updateViewLayout(pet, pp); } catch (Exception ignored) {} }
      }
      renderPet();
    }
    // The tick always reschedules itself, even with no pet shown, until destroy() clears the
    // handler.
    last = now; handler.postDelayed(this, 50);
  }};
  OverlayWindows(StudyService service) { this.service = service; windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE); handler.post(step); }
  /**
   * Real size includes system bar areas, so all clamping uses the full panel.
   */
  Point area() { Point p = new Point(); windows.getDefaultDisplay().getRealSize(p); return p; }
  /**
   * Rounds to the nearest pixel: 18 dp at density 2.625 gives 47.25 + 0.5, truncated to 47.
   */
  int dp(float v) { return (int) (v * service.getResources().getDisplayMetrics().density + .5f); }
  WindowManager.LayoutParams params(int w, int h) {
    // Not focusable, so key input still goes to the app underneath. With top-left gravity, x and y
    // are pixel offsets from the screen corner.
    WindowManager.LayoutParams p = new WindowManager.LayoutParams(dp(w), dp(h), Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT); p.gravity = Gravity.TOP | Gravity.LEFT; return p;
  }
  void update(JSONObject state) {
    // Without snapshot preferences the call returns before changing any window or the pet config.
    JSONObject snapshot = state.optJSONObject("snapshot"); JSONObject prefs = snapshot == null ? null : snapshot.optJSONObject("preferences"); if (prefs == null) return;
    petConfig = prefs.optJSONObject("desktopPet") == null ? new JSONObject() : prefs.optJSONObject("desktopPet"); message = state.optString("petMessage");
    // The timer panel only appears while the main activity is hidden and the state marks it
    // eligible.
    boolean canFloat = Settings.canDrawOverlays(service), floatVisible = canFloat && !StudyActivity.visible && state.optBoolean("floatEligible");
    if (floatVisible) {
      if (floating == null) createFloating();
      JSONObject floatingState = state.optJSONObject("floating");
      if (floatingState != null) {
        String displayedTime = hourMinute(floatingState.optString("time"), floatingState.optBoolean("minuteDisplay"));
        clock.setText(displayedTime);
        clock.setContentDescription(floatingState.optString("status") + " " + displayedTime);
        String taskName = floatingState.optString("task"); task.setVisibility(taskName.isEmpty() ? View.GONE : View.VISIBLE); task.setText(taskName); resizeFloating();
      }
      if (floatAdded) { clamp(fp); try { windows.updateViewLayout(floating, fp); } catch (Exception ignored) {} }
      // If addView throws, floatAdded stays false and the next update tries again.
      if (!floatAdded) { clamp(fp); try { windows.addView(floating, fp); floatAdded = true; } catch (Exception ignored) {} }
    } else if (floatAdded) { windows.removeView(floating); floatAdded = false; }
    // The pet shows inside the app, and outside it only when alwaysOnTop is set.
    boolean petVisible = canFloat && petConfig.optBoolean("enabled") && (StudyActivity.visible || petConfig.optBoolean("alwaysOnTop"));
    if (petVisible) {
      if (pet == null) createPet();
      // The first walk waits a full rest period after the pet is added.
      if (!petAdded) { home(); clamp(pp); try { windows.addView(pet, pp); petAdded = true; next = System.currentTimeMillis() + rest(); } catch (Exception ignored) {} }
      renderPet();
    } else if (petAdded) { windows.removeView(pet); petAdded = false; }
  }
  /**
   * When a window is wider than the screen, the outer max wins and the offset becomes 0.
   */
  void clamp(WindowManager.LayoutParams p) { Point a = area(); p.x = Math.max(0, Math.min(a.x - p.width, p.x)); p.y = Math.max(0, Math.min(a.y - p.height, p.y)); }
  void createFloating() {
    floating = new LinearLayout(service); floating.setOrientation(LinearLayout.VERTICAL); floating.setPadding(dp(10), dp(5), dp(10), dp(5));
    GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.argb(235,26,55,51)); bg.setCornerRadius(dp(16)); floating.setBackground(bg);
    task = text(11); clock = text(22); clock.setTypeface(Typeface.MONOSPACE); floating.addView(task, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); floating.addView(clock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    // The panel starts in the bottom-right corner, 12 dp from the right and 16 dp from the bottom.
    fp = params(112, 56); Point a = area(); fp.x = a.x - fp.width - dp(12); fp.y = a.y - fp.height - dp(16); drag(floating, fp, false);
  }
  static String hourMinute(String value, boolean minuteDisplay) {
    // Turns "H:MM" or "H:MM:SS" text into a two-field "HH:MM" clock.
    if (!value.matches("[0-9]{1,4}:[0-9]{2}(:[0-9]{2})?")) return "--:--";
    String[] parts = value.split(":");
    int hours = Integer.parseInt(parts[0]);
    if (parts.length == 3) return String.format(Locale.ROOT, "%02d:%s", hours, parts[1]);
    // "125:07" gives "02:05" without minuteDisplay, treating the first field as minutes. With it
    // the fields become 7507 and print back as "125:07". A three-field value just drops the
    // seconds.
    if (minuteDisplay) hours = hours * 60 + Integer.parseInt(parts[1]);
    return String.format(Locale.ROOT, "%02d:%02d", hours / 60, hours % 60);
  }
  // Fits the window width to the clock text and keeps its bottom edge in place.
  void resizeFloating() {
    int oldHeight = fp.height;
    int textWidth = (int) Math.ceil(clock.getPaint().measureText(clock.getText().toString()));
    // At least 104 dp, the text width plus 20 dp of padding, and at most the screen width less 24
    // dp.
    fp.width = Math.min(area().x - dp(24), Math.max(dp(104), textWidth + dp(20)));
    floating.measure(View.MeasureSpec.makeMeasureSpec(fp.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    fp.height = floating.getMeasuredHeight(); fp.y += oldHeight - fp.height;
  }
  /**
   * Single-line text that ends in an ellipsis when too long, so the panel keeps one row per field.
   */
  TextView text(int sp) { TextView t = new TextView(service); t.setTextColor(Color.WHITE); t.setTextSize(sp); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); return t; }
  void createPet() {
    pet = StudyActivity.createWeb(service); pet.setBackgroundColor(Color.TRANSPARENT); pet.setInitialScale((int) (service.getResources().getDisplayMetrics().density*65));
    // The saved anchor is loaded before home() so the pet first appears where it was last dropped.
    pet.addJavascriptInterface(new PetBridge(), "PetNative"); pp = params(150,148); anchored = service.getSharedPreferences("native", Context.MODE_PRIVATE).getBoolean("pet-placed", false); anchorX = service.getSharedPreferences("native", Context.MODE_PRIVATE).getInt("pet-x", 0); anchorY = service.getSharedPreferences("native", Context.MODE_PRIVATE).getInt("pet-y", 0); home(); pet.loadUrl("https://appassets.androidplatform.net/pet.html");
    drag(pet, pp, true); idle = System.currentTimeMillis();
  }
  /**
   * Bridge calls arrive off the main thread and are posted to the handler. "ready" clears the
   * signature so a freshly loaded page gets the full state, and "pet" delays the next walk.
   */
  final class PetBridge { @JavascriptInterface public void action(String value) { handler.post(() -> { if (value.equals("ready")) { signature = ""; renderPet(); } else if (value.equals("menu")) openMain(); else if (value.equals("pet")) next = System.currentTimeMillis() + rest(); }); } }
  void openMain() { service.startActivity(new Intent(service, StudyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)); }
  void drag(View view, WindowManager.LayoutParams p, boolean isPet) {
    // Each view gets its own listener, so touch origin, movement and last tap time are not shared.
    view.setOnTouchListener(new View.OnTouchListener() { float x,y; int startX,startY; boolean moved; long previousTap;
      // Pressing the pet stops its walk and sets dragging, which pauses the tick's movement.
      public boolean onTouch(View v, MotionEvent e) { switch(e.getActionMasked()) { case MotionEvent.ACTION_DOWN: x=e.getRawX(); y=e.getRawY(); startX=p.x; startY=p.y; moved=false; if(isPet){dragging=true;walking=false;renderPet();} break;
        // Movement under 3 dp is still treated as a tap and does not move the window.
        case MotionEvent.ACTION_MOVE: float dx=e.getRawX()-x, dy=e.getRawY()-y; moved = moved || Math.hypot(dx,dy)>dp(3); if(moved){p.x=startX+(int)dx;p.y=startY+(int)dy;clamp(p);try{windows.updateViewLayout(v,p);}catch(Exception ignored){}} break;
        // Only a real drag of the pet saves a new anchor. Two taps on the panel within 350 ms open
        // the main screen, while pet taps never do.
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: if(isPet){dragging=false;idle=System.currentTimeMillis();next=idle+rest();if(moved){anchored=true;anchorX=p.x;anchorY=p.y;service.getSharedPreferences("native", Context.MODE_PRIVATE).edit().putBoolean("pet-placed", true).putInt("pet-x", anchorX).putInt("pet-y", anchorY).apply();}} long current=System.currentTimeMillis(); if(!moved&&e.getActionMasked()==MotionEvent.ACTION_UP){ if(current-previousTap<350&&!isPet) openMain(); previousTap=current; } break; }
        // The pet listener returns false so the WebView still receives the touch; the panel
        // consumes its own events.
        return !isPet; } });
  }
  /**
   * Frequency is clamped to 0..5 and picks a range in seconds. For example 3 gives 12–25 s, and 0
   * gives one day.
   */
  long rest() { int f=petConfig.optInt("frequency",3); int[] min={86400,60,30,12,6,2},max={86400,120,60,25,12,5}; f=Math.max(0,Math.min(5,f)); return (min[f]+random.nextInt(max[f]-min[f]+1))*1000L; }
  void home() { if(pp == null) return; Point a=area(); pp.x=anchored?anchorX:a.x-pp.width-dp(18); pp.y=anchored?anchorY:a.y-pp.height-dp(120); clamp(pp); }
  /**
   * Sleeping turns on after 6.5 s without moving or dragging, except for fish. The state is built
   * on a copy of the config.
   */
  void renderPet() { if(pet == null || !petAdded) return; try { String state=new JSONObject(petConfig.toString()).put("walking",walking).put("flipped",direction>0).put("sleeping",!walking&&!dragging&&!petConfig.optString("type").equals("fish")&&System.currentTimeMillis()-idle>6500).put("message",message).toString(); if(!state.equals(signature)){signature=state;pet.evaluateJavascript("window.__petState&&window.__petState("+state+")",null);} } catch(Exception ignored) {} }
  /**
   * Clearing the handler stops the tick loop before the windows are removed.
   */
  void destroy() { handler.removeCallbacksAndMessages(null); if(floatAdded) windows.removeView(floating); if(petAdded) windows.removeView(pet); if(pet != null) pet.destroy(); }
}
