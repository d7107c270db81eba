package com.mivaria.operate.dll.WebClient;

import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivaria.operate.dll.WebEnginePreHook;
import com.mivaria.operate.support.AlLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MyWebViewClientSystem extends WebViewClient implements MyWebViewClientInterface {

    public String fileName;
    public static WebView sWebView;
    public String changeWord;
    public String replaceWord;
    public boolean speedPending = false;
    public String ccFileName;
    public String ccChangeWord;
    public String ccReplaceWord;
    public String layaFileName;
    public String layaChangeWord;
    public String layaReplaceWord;
    public String cocosFileName;
    public String cocosChangeWord;
    public String cocosReplaceWord;
    public String egretFileName;
    public boolean interfaceAdded = false;
    public boolean replaceNeeded = false;
    public boolean defaultMode = false;

    public Handler mainHandler = new Handler(Looper.getMainLooper());
    // Scales Date.now and setTimeout by the timescale polled from the Java side
    public String speedupScript = "if (typeof window.ssbq_timescale === \"undefined\") {" +
            "window.ssbq_timescale=1.0;window.setInterval(function () {window.ssbq_timescale = window.JObject.getTimescale();}, 1000);" +
            "let originalNow = Date.now;" +
            "let start_msecs = null;" +
            "let prev_msecs = null; " +
            "Date.now = function () {" +
            "const realTime = originalNow.call(this); " +
            "if (start_msecs === null) {" +
            "start_msecs = realTime;" +
            "prev_msecs = realTime; " +
            "return realTime;" +
            "} " +
            "const delta_msecs=realTime - prev_msecs;" +
            "const amp_delta_msecs=delta_msecs*window.ssbq_timescale;" +
            "start_msecs+=amp_delta_msecs;" +
            "prev_msecs=realTime;" +
            "return start_msecs;};" +
            "const originalSetTimeout=window.setTimeout;" +
            "window.setTimeout = function(callback, delay) {return originalSetTimeout(callback, delay/window.ssbq_timescale);};}";
    public String jsgear = WebEngineConf.getInstance().getJsgear();

    @Override
    @JavascriptInterface
    public void changespped(final double speed) {
        AlLog.v("[GT] change system web chrome:" + speed);
        WebEngineConf.getInstance().setCurrentSpeed(speed);
        if (sWebView == null || Objects.equals(WebEngineConf.getInstance().getReplaceword(), "") || !WebEngineConf.getInstance().getReplaceword().contains("jsgearJs")){
            return;
        }
        sWebView.post(new Runnable(){
            public void run() {
                sWebView.loadUrl("javascript:changewebspeed(" + speed+ ")");
            }
        });
    }

    @JavascriptInterface
    public double getTimescale() {
        return WebEngineConf.getInstance().getCurrentSpeed();
    }


    public WebResourceResponse patchScriptResponse(WebResourceRequest request) throws Exception{
        String url = request.getUrl().toString();
        AlLog.v("[GT] WebHook: url ="+url);
        if (url.toLowerCase().matches(".*[.](" + "jpg|png|json|mp3|mp4|css|webp|plist|atlas|tmx|ico|fnt"+").*")) {
            return null;
        }
        String type = request.getRequestHeaders().get("Accept");
        type = type.replaceAll(",.*", "");
        if (type.toLowerCase().matches("image[/].*")) {
            return null;
        }
        if (type.toLowerCase().matches(".*[/]css")) {
            return null;
        }
        if (!type.toLowerCase().matches(".*[/](html|js|[*])")) {
            return null;
        }
        if (!this.defaultMode) {
            String mimeTypePattern = this.fileName.replace("#mimeType=", "");
            if (url.contains(this.fileName) || type.toLowerCase().matches(mimeTypePattern)) {
                if(changeWord == null) {
                    this.changeWord = WebEngineConf.getInstance().getChangeword();
                }
                if (this.replaceWord == null) {
                    this.replaceWord = WebEngineConf.getInstance().getReplaceword();
                }

                this.replaceNeeded = true;
            }
        } else {
            if (url.toLowerCase().matches(this.ccFileName)){
                AlLog.v("[GT] patchScriptResponse: contains type:cc "+" url= "+ url);
                this.changeWord = this.ccChangeWord;
                this.replaceWord = this.ccReplaceWord;
                this.replaceNeeded = true;
            }
            else if(url.toLowerCase().matches(this.layaFileName)){
                AlLog.v("[GT] patchScriptResponse: contains type:laya "+" url= "+ url);
                this.changeWord = this.layaChangeWord;
                this.replaceWord = this.layaReplaceWord;
                this.replaceNeeded = true;
            }
            else if(url.contains(this.cocosFileName)){
                AlLog.v("[GT] patchScriptResponse: contains type:cocos2d-js-min "+" url= "+ url);
                this.changeWord = this.cocosChangeWord;
                this.replaceWord = this.cocosReplaceWord;
                this.replaceNeeded =true;
            }
            else if(url.toLowerCase().matches(this.egretFileName)){
                AlLog.v("[GT] patchScriptResponse: contains type:egret "+ " url= "+ url);
                try {
                    String encoding;
                    String contentType;
                    String contentResult;
                    InputStream inputStream;
                    URL egretUrl=new URL(request.getUrl().toString());
                    HttpURLConnection connection=(HttpURLConnection)egretUrl.openConnection();
                    connection.setRequestMethod(request.getMethod());
                    inputStream = connection.getInputStream();

                    StringBuilder content = new StringBuilder();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = in.readLine()) != null) {
                        content.append(line).append('\n');
                    }

                    if (content.length()>0 ){
                        content.append(speedupScript);
                    }
                    encoding = connection.getContentEncoding();
                    contentType = connection.getContentType();
                    contentResult = content.toString();
                    in.close();

                    if (inputStream == null) {
                        AlLog.v("[GT] return null;");
                        return null;
                    }
                    Map<String, String> header = new HashMap<>();
                    header.put("Access-Control-Allow-Origin", "*");

                    WebResourceResponse webResourceResponse = new WebResourceResponse(contentType, encoding, new ByteArrayInputStream(contentResult.getBytes(StandardCharsets.UTF_8)));
                    webResourceResponse.setResponseHeaders(header);
                    if (webResourceResponse.getResponseHeaders() != null && this.fileName != null) {
                        AlLog.v(String.format("[GT] setResponseHeaders ok:"
                                + "ergert/type:" + connection.getContentType() + ",encoding :") + connection.getContentEncoding());
                    }
                    return webResourceResponse;

                }catch (Exception e){
                    Log.e("devuser","[GT] egret engine wrong error:" + e.getMessage());
                }

            }
        }
        if (!this.replaceNeeded) {
            return null;
        }
        this.replaceNeeded = false;
        try {
            InputStream inputStream = HttpTool.doHttp(request, new OnSetStr() {
                @Override
                public String onSetStr(String jsCode) {
                    String result = jsCode;
                    if (jsCode.trim().toUpperCase().length() > 30)
                        try {
                            result = result.replace(changeWord, replaceWord.replace("#SpeedUpWord", speedupScript));
                            AlLog.v("[GT] replace str successs");
                            speedPending = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    return result;
                }
            });
            if (inputStream == null) {
                AlLog.v("[GT] return null;");
                return null;
            }
            Map<String, String> header = new HashMap<>();
            header.put("Access-Control-Allow-Origin", "*");
            String encoding = "utf-8";
            WebResourceResponse webResourceResponse = new WebResourceResponse(type, encoding, inputStream);
            webResourceResponse.setResponseHeaders(header);
            if (webResourceResponse.getResponseHeaders() != null && this.fileName != null && this.changeWord != null && this.replaceWord != null)
                AlLog.v(String.format("[GT] setResponseHeaders ok:%s,filename:%s,changeword:%s,replaceword:%s", new Object[] { webResourceResponse.getResponseHeaders(), this.fileName, this.changeWord, this.replaceWord }));
            return webResourceResponse;
        } catch (Exception e) {
            Log.e("devuser", "[GT] web engine wrong error:" + e.getMessage());
            return null;
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        sslErrorHandler.cancel();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView webView, WebResourceRequest request) {
        if(!WebEngineConf.getInstance().getIsWebSpeedUp()){
            return super.shouldInterceptRequest(webView, request);
        }
        try {
            if (this.speedPending) {
                this.speedPending = false;
                changespped(WebEngineConf.getInstance().getCurrentSpeed());
            }
            if (!this.interfaceAdded){
                AlLog.v("[GT]设置ssbq_Object");
                mainHandler.post(new Runnable(){
                    public void run() {
                        webView.addJavascriptInterface(new MyWebViewClientSystem(), "ssbq_Object");
                    }
                });
                this.defaultMode = WebEngineConf.getInstance().getIs_default();
                this.interfaceAdded = true;
            }
            if (this.defaultMode ) {
                if (this.ccFileName == null || this.ccChangeWord==null||this.ccReplaceWord==null) {
                    AlLog.v("[GT] 设置cc信息");
                    this.ccFileName = WebEngineConf.getInstance().getWebinfocc().getFile_name();
                    this.ccChangeWord = WebEngineConf.getInstance().getWebinfocc().getChange_word();
                    this.ccReplaceWord = WebEngineConf.getInstance().getWebinfocc().getReplace_word();
                }
                if (this.layaFileName == null && this.layaChangeWord==null&&this.layaReplaceWord==null) {
                    AlLog.v("[GT] 设置laya信息");
                    this.layaFileName = WebEngineConf.getInstance().getWebinfolaya().getFile_name();
                    this.layaChangeWord = WebEngineConf.getInstance().getWebinfolaya().getChange_word();
                    this.layaReplaceWord = WebEngineConf.getInstance().getWebinfolaya().getReplace_word();
                }
                if (this.cocosFileName == null && this.cocosChangeWord==null&&this.cocosReplaceWord==null) {
                    AlLog.v("[GT] 设置cocos信息");
                    this.cocosFileName = WebEngineConf.getInstance().getWebinfococos().getFile_name();
                    this.cocosChangeWord = WebEngineConf.getInstance().getWebinfococos().getChange_word();
                    this.cocosReplaceWord = WebEngineConf.getInstance().getWebinfococos().getReplace_word();
                }
                if (this.egretFileName == null) {
                    AlLog.v("[GT] 设置白鹭信息");
                    this.egretFileName = WebEngineConf.getInstance().getWebinfo_egret().getFile_name();
                }
            }
            WebEnginePreHook.setMyWebViewClientInterface( this);
            if (this.fileName == null){
                this.fileName = WebEngineConf.getInstance().getFilename();
            }
            sWebView = webView;
            WebResourceResponse response = patchScriptResponse(request);
            if (response == null) {
                AlLog.v("[GT] patchScriptResponse not work");
                return super.shouldInterceptRequest(webView, request);
            }
            return response;
        } catch (Exception e) {
            return super.shouldInterceptRequest(webView, request);
        }
    }
}
