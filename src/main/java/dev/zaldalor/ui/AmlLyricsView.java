/*
 * Hosts a WebView that renders a lyrics page read from an asset inside the module APK, pushing
 * lyrics data, artwork, playback position and visibility into the page's JavaScript and taking
 * ready, failure and seek callbacks back from it. RendererSession decides when the WebView is
 * created, destroyed and retried, and drives this view through a Driver whose timers run on the
 * main-thread Handler. State given to this view is kept in fields and only forwarded while the
 * session is ready, then replayed in full by sendData once a page reports ready. Each page load
 * carries a generation number, and callbacks from older pages are dropped.
 */
package dev.zaldalor.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.source.LyricsJson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class AmlLyricsView extends FrameLayout {
    /**
     * Page text read from the APK once and shared by every instance; only html() writes it, under
     * the class lock.
     */
    private static String cachedHtml;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Callbacks callbacks;
    private final RendererSession session;
    private final String moduleApk;
    private WebView web;
    /**
     * pageGeneration rises on every create and destroy; serial tags the current data set so page
     * seeks made against older data can be rejected.
     */
    private long pageGeneration, serial;
    private boolean active, translation=true;
    private Candidate candidate;
    private String lastPlayback;
    private ArtworkFrame artwork = ArtworkFrame.empty(0);

    AmlLyricsView(Context context, String moduleApk, Callbacks callbacks) {
        super(context);
        this.moduleApk=moduleApk;
        this.callbacks=callbacks;
        // The driver maps session requests onto this view: building and tearing down the WebView,
        // and scheduling or cancelling work on the main looper.
        session=new RendererSession(new RendererSession.Driver(){
            public void create(){createWeb();}
            public void destroy(){destroyWeb();}
            public void schedule(Runnable work,long delay){main.postDelayed(work,delay);}
            public void cancel(Runnable work){main.removeCallbacks(work);}
            public void changed(){callbacks.changed();}
        });
        setBackgroundColor(0xff24242b);
    }
    boolean available(){return session.ready();}
    String status(){return session.status();}
    /**
     * Playback from the previous data set is dropped because it carries the old serial; if the
     * page is not ready yet, the ready callback replays this data later.
     */
    void data(Candidate value,long newSerial,boolean translationMode){
        candidate=value;
        serial=newSerial;
        translation=translationMode;
        lastPlayback=null;
        if(session.ready())sendData();
    }
    void translation(boolean value){translation=value;call("setTranslation",Boolean.toString(value));}
    /**
     * Frames are compared by identity, so only a new frame object updates anything; the native
     * background colour changes even with no page, so the view matches the artwork while the
     * WebView is absent.
     */
    void artwork(ArtworkFrame frame){if(artwork==frame)return;artwork=frame;setBackgroundColor(frame.color());call("setArtwork",frame.json());}
    /**
     * The playback JSON is stored before sending so a reloaded page can be resynced to the last
     * known position.
     */
    void sync(long positionMs,boolean playing,float speed,long epoch,int offsetMs){call("sync",lastPlayback=LyricsJson.playback(serial,positionMs,playing,speed,epoch,offsetMs));}
    void active(boolean value){
        active=value;
        // Pausing the WebView while inactive stops its timers; visibility goes to the page before
        // the session learns the new state.
        if(web!=null){if(value)web.onResume();else web.onPause();call("setVisible",Boolean.toString(value));}
        session.active(value);
    }
    void retry(){session.retry();}
    /**
     * Replays all held state in a fixed order: lyrics first, then artwork, then the last position,
     * then visibility.
     */
    private void sendData(){
        if(candidate!=null)call("setData",LyricsJson.payload(candidate,serial,translation));
        call("setArtwork",artwork.json());
        if(lastPlayback!=null)call("sync",lastPlayback);
        call("setVisible",Boolean.toString(active));
    }
    /**
     * Calls are dropped, not queued, while the session is not ready; json is spliced into the
     * script text, so it must be a valid JavaScript expression, and the result is ignored.
     */
    private void call(String method,String json){
        if(!session.ready()||web==null)return;
        web.evaluateJavascript("window.ZaldaLorHost."+method+"("+json+");",null);
    }
    private void createWeb(){
        try{
            // The HTML is loaded before the WebView is built, so a missing asset fails the session
            // without creating a view.
            LocalLyricsDocument document=new LocalLyricsDocument(html(moduleApk));
            web=new WebView(getContext());
            web.setBackgroundColor(Color.TRANSPARENT);
            WebSettings settings=web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setBlockNetworkLoads(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Each page load gets its own generation so callbacks from stale pages are ignored.
            long page=++pageGeneration;
            // The bridge captures this load's generation so its callbacks can be matched against
            // the current one.
            web.addJavascriptInterface(new Bridge(page),"ZaldaLorBridge");
            web.setWebViewClient(new WebViewClient(){
                public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                    // Every request, the main page included, is answered locally by the document;
                    // nothing is fetched from the network.
                    LocalLyricsDocument.Response response=document.request(request.getUrl().toString(),request.getMethod(),request.isForMainFrame());
                    return new WebResourceResponse(response.mimeType(),"UTF-8",response.status(),response.reason(),Map.of("Cache-Control","no-store","X-Content-Type-Options","nosniff"),new ByteArrayInputStream(response.body()));
                }
                // Only main-frame errors from the current WebView count; sub-resource failures are
                // ignored.
                public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(view==web&&request.isForMainFrame())fail("本地歌词页加载失败（"+error.getErrorCode()+"）",page);}
                public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){if(view==web&&request.isForMainFrame())fail("本地歌词页加载失败（HTTP "+response.getStatusCode()+"）",page);}
                // Returning true tells WebView the crash is handled so the app process survives;
                // unlike other failures this one reaches the session with the flag set to true.
                public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail){if(view==web&&page==pageGeneration)session.failed("WebView 渲染进程退出",true);return true;}
                // Returning true blocks every navigation away from the loaded page.
                public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
            });
            addView(web,new LayoutParams(-1,-1));
            web.loadUrl("https://ytm-lyrics.invalid/lyrics.html");
        }catch(IOException|RuntimeException exception){session.failed(exception.getMessage()==null?"初始化失败":exception.getMessage(),false);}
    }
    /**
     * After the first success the cache ignores moduleApk, so later calls with a different path
     * get the same text; an APK without the asset throws IOException, which createWeb turns into a
     * session failure.
     */
    private static synchronized String html(String moduleApk) throws IOException {
        if(cachedHtml!=null)return cachedHtml;
        try(ZipFile zip=new ZipFile(moduleApk)){
            ZipEntry entry=zip.getEntry("assets/amll/lyrics.html");
            if(entry==null)throw new IOException("APK 缺少 AMLL 本地资源");
            try(InputStream input=zip.getInputStream(entry))
            {
                cachedHtml=new String(input.readAllBytes(),StandardCharsets.UTF_8);
            }
        }
        return cachedHtml;
    }
    /**
     * Posted to the UI thread because JavaScript interface methods run off it; the generation
     * check drops late reports from a replaced page.
     */
    private void fail(String message,long generation){post(()->{if(web==null||generation!=pageGeneration)return;session.failed(message==null?"初始化失败":message,false);});}
    private void destroyWeb(){
        // Bumping the generation first makes any callbacks already posted by the old page see a
        // mismatch and do nothing.
        ++pageGeneration;
        WebView old=web;
        web=null;
        if(old!=null){removeView(old);old.removeJavascriptInterface("ZaldaLorBridge");old.destroy();}
    }
    protected void onAttachedToWindow(){super.onAttachedToWindow();session.attached(true);}
    /**
     * The session hears of the detach before the superclass runs its own detach handling.
     */
    protected void onDetachedFromWindow(){session.attached(false);super.onDetachedFromWindow();}

    interface Callbacks {
        void changed();
        void seek(long position);
    }

    /**
     * Each method hops to the UI thread and checks the page generation there before touching view
     * or session state.
     */
    public final class Bridge {
        private final long page;
        Bridge(long page){this.page=page;}
        /**
         * The session must be marked ready before sendData, since call() drops everything until
         * then.
         */
        @JavascriptInterface public void ready(){post(()->{if(web==null||page!=pageGeneration)return;session.readyPage();sendData();});}
        @JavascriptInterface public void failed(String message){fail(message,page);}
        /**
         * A background failure is only logged; the session keeps running.
         */
        @JavascriptInterface public void backgroundFailed(String message){
            post(()->{if(web==null||page!=pageGeneration)return;
                Log.w("ZaldaLor","AMLL 背景使用静态回退："+message);
            });
        }
        @JavascriptInterface public void seek(long clickSerial,long position){post(()->{
            // Rejects a seek when the page is stale, the click was made on an older data set, or
            // the position is negative or past the known duration; a duration of zero or less sets
            // no upper bound, so with 180000 ms a seek to 200000 is ignored.
            if(!session.ready()||page!=pageGeneration||clickSerial!=serial||candidate==null||position<0||candidate.durationMs()>0&&position>candidate.durationMs())return;
            callbacks.seek(position);
        });}
    }
}
