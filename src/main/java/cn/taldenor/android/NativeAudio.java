/*
 * Plays one music stream, any of six looping ambient noises and a short cue sound with
 * MediaPlayer, driven by JSON messages through action, which returns a state snapshot after each
 * message. Music comes from a per-user local file or from a remote library. The library is fetched
 * and the track resolved on RuntimeHost.IO, and the result is posted back to the main looper to be
 * prepared. musicSerial rises on every reset, so callbacks from superseded players are ignored.
 * Audio focus loss pauses everything and focus gain resumes it, and mutedByFocus also blocks
 * starts while focus is missing.
 */
package cn.taldenor.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** 音乐、白噪音和提示音的原生播放。 */
final class NativeAudio {
    final Context context;
    /**
     * Background work posts its results here, so player fields change on the main thread.
     */
    final Handler handler=new Handler(Looper.getMainLooper());
    MediaPlayer music,cue;
    final Map<String,MediaPlayer> noises=new HashMap<>();
    /**
     * Levels are kept by name, including "music", in the range 0–100, so a player created later
     * picks up the level set earlier.
     */
    final Map<String,Integer> volumes=new HashMap<>();
    JSONArray library=new JSONArray(); JSONObject track; int owner=-1,index=0,musicSerial=0;
    /**
     * requested means the user wants music playing. preparing covers play until onPrepared, and
     * ready means the music player is prepared. error carries the latest message out through
     * state.
     */
    boolean requested=false,preparing=false,ready=false,mutedByFocus=false; String error="";
    int cueSerial=0;
    final AudioManager.OnAudioFocusChangeListener focusListener=focus->{
        if(focus==AudioManager.AUDIOFOCUS_LOSS||focus==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
            mutedByFocus=true;
            for(MediaPlayer player:noises.values())if(isPlaying(player))player.pause();
            if(ready&&isPlaying(music))music.pause();
        } else if(focus==AudioManager.AUDIOFOCUS_GAIN){mutedByFocus=false;for(MediaPlayer player:noises.values()){try{player.start();}catch(IllegalStateException ignored){}}startMusic();}
    };
    NativeAudio(Context context){this.context=context;}
    File localFile(){return new File(context.getFilesDir(),"music-"+owner);}
    /**
     * The local file is used only when its flag is set and the file exists; otherwise remote
     * playback is used.
     */
    boolean localSource(){return context.getSharedPreferences("native",Context.MODE_PRIVATE).getBoolean("music-local-"+owner,false)&&localFile().isFile();}
    void source(boolean local){context.getSharedPreferences("native",Context.MODE_PRIVATE).edit().putBoolean("music-local-"+owner,local).apply();resetMusic();track=null;index=0;}
    private AudioManager audioManager(){return (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);}
    /**
     * When focus is not granted, players still prepare but are not started.
     */
    void focus(){mutedByFocus=audioManager().requestAudioFocus(focusListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED;}
    /**
     * isPlaying throws in some player states, and that is treated as not playing.
     */
    private static boolean isPlaying(MediaPlayer player){try{return player!=null&&player.isPlaying();}catch(IllegalStateException error){return false;}}
    private void startMusic(){if(requested&&ready&&!mutedByFocus&&!isPlaying(music))music.start();}
    /**
     * A bundled sound is copied once into the files directory, capped at 12<<20 bytes (12 MiB);
     * for example rain.mp3 becomes sound-rain.mp3, and later calls reuse it.
     */
    String asset(String name)throws Exception{File file=new File(context.getFilesDir(),"sound-"+name);if(!file.exists())try(InputStream input=context.getAssets().open("sounds/"+name)){RuntimeHost.write(file,RuntimeHost.bytes(input,12<<20));}return file.getPath();}
    MediaPlayer player(){MediaPlayer player=new MediaPlayer();player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());player.setWakeMode(context,PowerManager.PARTIAL_WAKE_LOCK);return player;}
    /**
     * Noise names go through a TreeSet for a sorted order, and position is 0 until music is ready.
     */
    JSONObject state(){JSONObject value=new JSONObject();try{value.put("playing",ready&&isPlaying(music)).put("preparing",preparing).put("position",ready?music.getCurrentPosition():0).put("track",track).put("noises",new JSONArray(new TreeSet<>(noises.keySet()))).put("index",index).put("error",error).put("localSource",localSource());}catch(Exception ignored){}return value;}
    boolean active(){return requested||!noises.isEmpty()||cue!=null;}
    JSONObject action(JSONObject message)throws Exception{
        String action=message.optString("action"),name=message.optString("name");
        switch(action){
            case "library":setLibrary(message.optJSONArray("library"));break;case "noise":noise(name,message.optBoolean("on"),message.optInt("volume",40));break;case "volume":volume(name,message.optInt("value",40));break;
            // Toggle cancels a preparation, pauses requested music, resumes a prepared but paused
            // track, or otherwise starts playing at index.
            case"play":play(message.optInt("index",index));break;case"toggle":if(preparing)resetMusic();else if(requested){requested=false;if(isPlaying(music))music.pause();}else if(ready){requested=true;focus();startMusic();}else play(index);break;
            case"next":play(index+1);break;case"previous":play(index-1);break;case"stop":stop();break;case"cue":cue(message.optString("kind"));break;
        }
        return state();
    }
    void noise(String name,boolean on,int value)throws Exception{
        // Names outside the six listed sounds are ignored.
        if(!Arrays.asList("rain","sea","fire","thunder","wind","river").contains(name))return;
        // The volume is stored first, so the level is kept even when the noise is turned off.
        volume(name,value);
        if(!on){MediaPlayer player=noises.remove(name);if(player!=null)player.release();return;}
        if(noises.containsKey(name))return;
        focus();
        // If the source cannot be set, the player is released before the exception propagates.
        MediaPlayer player=player();try{player.setDataSource(asset(name+".mp3"));}catch(Exception error){player.release();throw error;}player.setLooping(true);
        // The volume is read at prepare time, because it may have changed during preparation.
        player.setOnPreparedListener(media->{float level=volumes.getOrDefault(name,40)/100f;media.setVolume(level,level);if(!mutedByFocus)media.start();});
        // Returning true marks the error as handled, so no completion callback follows.
        player.setOnErrorListener((media,what,extra)->{noises.remove(name);media.release();error="白噪音暂时无法播放，请重试";return true;});
        // The player is stored before prepareAsync, so a repeated "on" during preparation returns
        // at the containsKey check.
        noises.put(name,player);player.prepareAsync();
    }
    /**
     * The value is clamped, so 150 becomes 100 and -5 becomes 0, then scaled to a gain from 0 to
     * 1.
     */
    void volume(String name,int value){int level=Math.max(0,Math.min(100,value));volumes.put(name,level);MediaPlayer player=name.equals("music")?music:noises.get(name);if(player!=null)try{float gain=level/100f;player.setVolume(gain,gain);}catch(Exception ignored){}}
    /**
     * A null or empty array keeps the current library.
     */
    void setLibrary(JSONArray tracks){if(tracks!=null&&tracks.length()>0)library=tracks;}
    private void resetMusic(){musicSerial++;ready=false;preparing=false;requested=false;if(music!=null){music.release();music=null;}}
    private String musicOrigin(){return "https://focus-app.example";}
    /**
     * The location is resolved against the base. An http address is rebuilt as https with the same
     * host and file, which drops any explicit port, and any other scheme throws.
     */
    private URL mediaUrl(URL base,String location)throws IOException{URL value=new URL(base,location);if(!"https".equals(value.getProtocol()))if("http".equals(value.getProtocol()))value=new URL("https",value.getHost(),value.getFile());else throw new IOException("音乐地址无效");return value;}
    /**
     * Redirects are not followed automatically, so resolveTrack reads Location itself. Both
     * timeouts are 8 seconds.
     */
    private static HttpURLConnection connect(URL url)throws IOException{HttpURLConnection value=(HttpURLConnection)url.openConnection();value.setConnectTimeout(8000);value.setReadTimeout(8000);value.setInstanceFollowRedirects(false);return value;}
    /**
     * The library body is capped at 1<<20 bytes (1 MiB).
     */
    private JSONArray fetchLibrary(URL base)throws Exception{HttpURLConnection connection=connect(new URL(base,"/music/library"));try(InputStream input=connection.getInputStream()){return new JSONArray(new String(RuntimeHost.bytes(input,1<<20),StandardCharsets.UTF_8));}finally{connection.disconnect();}}
    /**
     * Only same-authority /music/source addresses are probed. A 3xx response resolves Location
     * against the source, 200 keeps the source, and any other code throws.
     */
    private URL resolveTrack(URL base,String location)throws Exception{URL source=mediaUrl(base,location);if(!base.getAuthority().equals(source.getAuthority())||!"/music/source".equals(source.getPath()))return source;HttpURLConnection connection=connect(source);try{int code=connection.getResponseCode();if(code>=300&&code<400){String next=connection.getHeaderField("Location");if(next==null||next.isEmpty())throw new IOException("曲目缺少播放地址");return mediaUrl(source,next);}if(code!=HttpURLConnection.HTTP_OK)throw new IOException("曲目暂不可用");}finally{connection.disconnect();}return source;}
    void play(int selected){
        // The flags are set before the async work, so a toggle in this phase cancels through the
        // preparing branch.
        resetMusic();error="";preparing=true;requested=true;track=null;
        // 序号变化后，过期的异步回调会被忽略
        int serial=musicSerial;focus();
        if(localSource()){index=0;track=new JSONObject(Collections.singletonMap("name","本地音乐"));prepareMusic(serial,localFile().getPath(),true);return;}
        // The index updates at once from the cached library; for example, selected -1 with 3
        // tracks gives 2.
        JSONArray tracks=library;if(tracks.length()>0)index=Math.floorMod(selected,tracks.length());
        // If the cached library is empty, it is fetched first. The fetched library is kept only if
        // the library is still empty when the result arrives, and any failure posts failMusic with
        // this serial.
        RuntimeHost.IO.execute(()->{try{URL base=new URL(musicOrigin());JSONArray source=tracks.length()==0?fetchLibrary(base):tracks;if(source.length()==0)throw new IOException("曲库暂无可播放的音乐");int nextIndex=Math.floorMod(selected,source.length());JSONObject item=source.getJSONObject(nextIndex);String url=resolveTrack(base,item.getString("url")).toString();handler.post(()->{if(serial!=musicSerial)return;if(library.length()==0)library=source;index=nextIndex;track=item;prepareMusic(serial,url,false);});}catch(Exception error){handler.post(()->failMusic(serial));}});
    }
    private void prepareMusic(int serial,String url,boolean local){
        // Remote sources send a Referer header. Completion moves to index+1 only while music is
        // still requested for this serial.
        try{MediaPlayer player=player();music=player;if(local)player.setDataSource(url);else player.setDataSource(context,Uri.parse(url),Collections.singletonMap("Referer",musicOrigin()+"/"));player.setOnPreparedListener(media->{if(serial!=musicSerial)return;ready=true;preparing=false;volume("music",volumes.getOrDefault("music",40));startMusic();});player.setOnCompletionListener(media->{if(serial==musicSerial&&requested)play(index+1);});player.setOnErrorListener((media,what,extra)->{failMusic(serial);return true;});player.prepareAsync();}catch(Exception error){failMusic(serial);}
    }
    /**
     * Reset clears requested, so a failed track does not advance on its own.
     */
    private void failMusic(int serial){if(serial!=musicSerial)return;resetMusic();error="当前音乐暂不可用，请切换下一首";}
    void cue(String kind){
        if(!kind.equals("start")&&!kind.equals("end"))return;
        // A new cue releases the previous one. The cue loops at volume 0.4 until a timer of the
        // stored seconds (default 2; 2.5 gives 2500 ms) releases it, and that timer acts only if
        // both the player and cueSerial still match. A custom cue-<kind> file takes priority over
        // the bundled sound.
        try{if(cue!=null)cue.release();MediaPlayer player=player();cue=player;int serial=++cueSerial;File custom=new File(context.getFilesDir(),"cue-"+kind);player.setDataSource(custom.exists()?custom.getPath():asset(kind.equals("start")?"pomo1start.mp3":"pomo1finish.mp3"));player.setLooping(true);player.setVolume(.4f,.4f);player.setOnPreparedListener(media->{if(cue!=media)return;media.start();float duration=context.getSharedPreferences("native",Context.MODE_PRIVATE).getFloat("cue-"+kind,2);handler.postDelayed(()->{if(cue==media&&serial==cueSerial){media.release();cue=null;}},(long)(duration*1000));});player.setOnErrorListener((media,what,extra)->{if(cue==media)cue=null;media.release();return true;});player.prepareAsync();}catch(Exception error){if(cue!=null)cue.release();cue=null;}
    }
    /**
     * Everything is released and focus is abandoned, but the library is kept.
     */
    void stopPlayback(){for(MediaPlayer player:noises.values())player.release();noises.clear();resetMusic();track=null;error="";if(cue!=null){cue.release();cue=null;}audioManager().abandonAudioFocus(focusListener);}
    /**
     * Clearing the library makes the next play fetch it again.
     */
    void stop(){stopPlayback();library=new JSONArray();}
}
