/*
 * Drives a points-to-gift exchange on the wallet site inside a WebView. The activity stores an
 * exchange job (brand, points, start time, hidden flag) in shared preferences, loads the brand
 * list, and injects the exchange script after every page load. The script reads the job through
 * the BelteTix bridge and picks its step from the page text. It taps the brand, the amount and the
 * proceed button, counts down three seconds before the final button, then waits for the completion
 * text and gathers new links and codes. Results come back through the bridge: saveExchangeResult
 * appends to a stored JSON array, and in hidden mode exchangeProgress, exchangeDone and
 * exchangeFailed drive a progress dialog and a final alert.
 */
package net.beltetix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * vatonのギフト交換画面を自動で進めるスクリプト。
 * 画面の文言から今のステップを判断し、ブランド・ポイントを選んで交換へ進む。
 * 最終確認の「交換する」は3秒のカウントダウン後に押し、途中で止めることもできる。
 * 交換完了後は新しく現れたリンクやコードを集めて保存する。
 */
private val VATON_EXCHANGE_JS: String = """
(function(){
  if(window.__gwEx) return;
  var G=window.BelteTix; if(!G||!G.getExchangeJob) return;
  var raw=''; try{ raw=G.getExchangeJob(); }catch(e){}
  if(!raw) return;
  var J=null; try{ J=JSON.parse(raw); }catch(e){}
  if(!J) return;
  if(location.hash&&location.hash.indexOf('gw-auto-csv')>=0) return;
  if(!J.at||Date.now()-J.at>30*60*1000){ try{ G.clearExchangeJob(); }catch(e){} return; }
  window.__gwEx=true;
  var HID=!!(J.hidden);

  var KEYS={'Amazon':['amazon','アマゾン'],'au PAY':['au pay','aupay'],'マジカ':['majica','マジカ'],'WAON':['waon','ワオン']};
  var keys=KEYS[J.brand]||[String(J.brand).toLowerCase()];

  var ST={};
  try{ ST=JSON.parse(sessionStorage.getItem('gwExS')||'{}'); }catch(e){}
  if(ST.at!==J.at) ST={at:J.at}; // 同じタブの前のジョブ（失敗・終了したもの）の状態は使わない
  function save(){ try{ sessionStorage.setItem('gwExS',JSON.stringify(ST)); }catch(e){} }
  var armed=false, finished=false;

  function stopped(){ return !!window.__gwExStop; }
  function say(msg){ try{ if(HID) G.exchangeProgress(msg); else { var st=document.getElementById('gw-ex-status'); if(st) st.textContent=msg; } }catch(e){} }
  function fire(el){
    try{ ['pointerdown','mousedown','pointerup','mouseup','click'].forEach(function(t){
        el.dispatchEvent(new MouseEvent(t,{bubbles:true,cancelable:true,view:window})); }); }
    catch(e){ try{ el.click(); }catch(e2){} }
  }
  // 画面の表記に合わせて3桁ごとにカンマを入れる
  function numText(n){ return String(n).replace(/\B(?=(\d{3})+(?!\d))/g,','); }
  function textOf(el){ return (el.innerText||el.alt||el.getAttribute('aria-label')||'').replace(/\s+/g,' ').trim(); }
  // テキストがtestに合う要素を、テキストの短い順に全部返す
  function matches(test,maxLen){
    var all=document.querySelectorAll('a,button,li,div[role="button"],[onclick],img,div,p,span');
    var arr=[];
    for(var i=0;i<all.length;i++){
      var el=all[i]; if(el.closest&&el.closest('#gw-ex-panel')) continue;
      var t=textOf(el); if(!t||t.length>maxLen) continue; if(!test(t)) continue;
      arr.push({el:el,len:t.length});
    }
    arr.sort(function(a,b){return a.len-b.len;});
    return arr.map(function(x){return x.el;});
  }
  function bestMatch(test,maxLen,idx){ var m=matches(test,maxLen); return m[idx||0]||null; }
  // 内側の要素ではなく、押せる親要素があればそちらを押す
  function tapTarget(el){
    var c=el.closest?el.closest('a,button,[role="button"],[onclick],li'):null;
    return c||el;
  }
  function diag(){
    var t=(document.body?document.body.innerText:'').replace(/\s+/g,' ').slice(0,700);
    return location.href+'\n'+t;
  }
  function fail(msg){
    if(finished) return; finished=true;
    try{ if(HID) G.exchangeFailed(msg+'\n\n[診断]\n'+diag()); else say(msg); }catch(e){}
  }

  var BAD=/twitter|facebook|instagram|line\.me|apple\.com|play\.google|youtube|vaton|google/;

  // ページ内のリンクとコードらしき文字列を最大8件集める
  function collect(){
    var out=[];
    var as=document.querySelectorAll('a[href]');
    for(var i=0;i<as.length;i++){
      var h=as[i].href||'';
      if(/^https?:\/\//.test(h)&&!BAD.test(h)&&out.indexOf(h)<0) out.push(h);
    }
    var txt=document.body.innerText||'';
    (txt.match(/https?:\/\/[^\s"'<>]+/g)||[]).forEach(function(u){ if(!BAD.test(u)&&out.indexOf(u)<0) out.push(u); });
    (txt.match(/\b[A-Z0-9]{4}(?:-[A-Z0-9]{4}){2,5}\b/g)||[]).forEach(function(c){ if(out.indexOf(c)<0) out.push(c); });
    (txt.match(/(?<![0-9])[0-9]{12,20}(?![0-9])/g)||[]).forEach(function(c){ if(out.indexOf(c)<0) out.push(c); });
    return out.slice(0,8);
  }

  function pageText(){ return (document.body?document.body.innerText:'').replace(/\s+/g,' '); }

  function finishWith(c){
    if(finished) return; finished=true;
    c.forEach(function(x){ try{ G.saveExchangeResult(J.brand+' '+numText(J.points)+'pt\n'+x); }catch(e){} });
    ST={}; save();
    if(HID){ try{ G.exchangeDone(JSON.stringify(c)); }catch(e){} }
    else say(c.length?(c.length+'件を保存しました。コピーやメモ保存ができます'):'交換は完了しました。コードはvatonの「マイギフト」で確認してください');
  }

  // 「ギフトを使用する」を押し、新しいコードが現れるのを待って自動保存
  var baseline=[];
  function afterComplete(k){
    if(finished||stopped()) return;
    if(k>=1 && !ST.usedGift){ // ボタンが遅れて出ることもあるので、見つかるまで毎回探す
      if(k===1) baseline=collect();
      var ub=bestMatch(function(t){return /^ギフトを使用する$/.test(t);},14);
      if(ub){ ST.usedGift=true; save(); say('交換できました。コードを開いています…'); fire(tapTarget(ub)); }
    }
    if(ST.usedGift||k>3){
      var c=collect().filter(function(x){return baseline.indexOf(x)<0;});
      if(c.length){ finishWith(c); return; }      // 新しいコードが来た
    }
    if(k>20){ finishWith([]); return; }            // 約20秒待って無ければ完了扱い
    setTimeout(function(){afterComplete(k+1);},1000);
  }
  // 「ギフトを交換しました」が出るのを待つ
  var completeStarted=false;
  function waitComplete(k){
    if(finished||stopped()) return;
    if(/ギフトを交換しました/.test(pageText())){
      if(!completeStarted){ completeStarted=true; say('交換が完了しました'); afterComplete(0); }
      return;
    }
    if(k>40){ fail('交換ボタンは押しましたが、完了画面を確認できませんでした。vatonの「マイギフト」を確認してください'); return; }
    setTimeout(function(){waitComplete(k+1);},1000);
  }

  // 最終ボタンを3秒のカウントダウン後に押す（「止める」で中止できる）
  function arm(btn){
    armed=true; var left=3;
    (function cd(){
      if(stopped()) return;
      if(left<=0){
        fire(btn); ST.finalCount=(ST.finalCount||0)+1; save();
        say('「'+textOf(btn)+'」を押しました。結果を待っています…');
        var sb=document.getElementById('gw-ex-stop'); if(sb) sb.style.display='none';
        waitComplete(0);
        return;
      }
      say(left+'秒後に「'+textOf(btn)+'」を自動で押します');
      var sb2=document.getElementById('gw-ex-stop'); if(sb2) sb2.style.display='inline-block';
      left--; setTimeout(cd,1000);
    })();
  }

  // ===== メイン進行 =====
  // 各ステップを「対象要素が現れたか」で確認し、1回ずつ押して次の画面を待つ（無反応なら空押ししない）
  var lastMove=Date.now(); var clk={}; var att={}; // 要素ごとの押した回数を記録
  // 同じ要素を5秒以内に2回以上押さない＋最大4回まで
  function tryClick(key,finder,msg){
    if(clk[key]&&Date.now()-clk[key]<5000) return;
    var c=att[key]||0; if(c>=4) return;
    var e=finder(c); if(!e) return;
    if(msg) say(msg); clk[key]=Date.now(); att[key]=c+1; lastMove=Date.now();
    try{ e.scrollIntoView({block:'center'}); }catch(x){}
    fire(tapTarget(e));
  }
  function tick(n){
    if(finished||stopped()) return;
    // 最終の1押をしたら、あとは「交換しました／ギフト使用」の確認だけ。メイン進行はもう不要
    if((ST.finalCount||0)>0){ if(!armed){ armed=true; waitComplete(0); } return; }
    if(n>200 || Date.now()-lastMove>25000){ fail('交換画面で先に進めませんでした'); return; }
    try{
      if(!armed){
        var txt=pageText();
        var path=location.pathname.replace(/\/+$/,'');
        // 最終確認画面：「交換する」をカウントダウン後に押す
        if(/よろしいですか/.test(txt)){
          var fb=bestMatch(function(t){return /^交換する$/.test(t);},10);
          if(fb){ lastMove=Date.now(); arm(fb); }
        }else if(/ギフト詳細/.test(txt)){
          tryClick('detail',function(){return bestMatch(function(t){return /^交換にすすむ$/.test(t);},10);},'交換へ進んでいます…');
        }else if(/\/point\/brands$/.test(path)){
          tryClick('list',function(i){ return bestMatch(function(t){
            var l=t.toLowerCase(); for(var k=0;k<keys.length;k++) if(l.indexOf(keys[k])>=0) return true; return false; },40,i); },
            J.brand+'を選んでいます…');
        }else{
          var pr=String(J.points);
          var re=new RegExp('(^|[^0-9])'+pr+'円分');
          tryClick('opt',function(i){ return bestMatch(function(t){
            return re.test(t.replace(/,/g,'')) && t.length<40; },40,i); },
            numText(J.points)+'ポイントを選んでいます…');
        }
      }
    }catch(e){}
    setTimeout(function(){tick(n+1);},800);
  }

  // ===== 小パネル =====
  function el(tag,css,html){ var e=document.createElement(tag); if(css) e.style.cssText=css; if(html) e.innerHTML=html; return e; }
  var BTN='border:none;border-radius:999px;padding:7px 12px;font-size:12px;font-weight:800;cursor:pointer;margin:3px 3px 0 0;';
  function build(){
    if(HID || document.getElementById('gw-ex-panel')) return;
    var p=el('div','position:fixed;left:8px;right:8px;bottom:8px;z-index:2147483646;background:rgba(20,20,31,.96);color:#fff;border:1px solid #d4a843;border-radius:14px;padding:10px 12px;font-family:sans-serif;font-size:12px;line-height:1.5;box-shadow:0 6px 24px rgba(0,0,0,.5);max-height:45vh;overflow:auto;');
    p.id='gw-ex-panel';
    var head=el('div','font-weight:800;color:#d4a843;font-size:13px;','交換：'+J.brand+' '+numText(J.points)+'ポイント');
    var status=el('div','color:#ffd36b;font-weight:800;margin-top:4px;',''); status.id='gw-ex-status';
    var list=el('div','margin-top:6px;word-break:break-all;');
    var bar=el('div','');
    var bStop=el('button',BTN+'background:#e0443a;color:#fff;display:none;','止める'); bStop.id='gw-ex-stop';
    bStop.onclick=function(){ window.__gwExStop=true; bStop.style.display='none'; say('自動を止めました。続きはご自分で押してください'); };
    var bGet=el('button',BTN+'background:#d4a843;color:#000;','コードを取得');
    var bCopy=el('button',BTN+'background:#2a2a3a;color:#fff;','コピー');
    var bShare=el('button',BTN+'background:#2a2a3a;color:#fff;','メモに保存');
    var bEnd=el('button',BTN+'background:none;color:#aaa;border:1px solid #555;','終了');
    [bStop,bGet,bCopy,bShare,bEnd].forEach(function(b){ b.type='button'; bar.appendChild(b); });
    p.appendChild(head); p.appendChild(status); p.appendChild(list); p.appendChild(bar); document.body.appendChild(p);
    function all(){ try{ return JSON.parse(G.getExchangeResults()); }catch(e){ return []; } }
    function show(){ var a=all(); list.innerHTML=a.length?('保存済み '+a.length+'件<br>'+a.map(function(x){return x.replace(/</g,'&lt;');}).join('<br>')):''; }
    bGet.onclick=function(){
      var c=collect();
      if(!c.length){ G.showToast('まだコードやリンクが見つかりません'); return; }
      c.forEach(function(x){ G.saveExchangeResult(J.brand+' '+numText(J.points)+'pt\n'+x); }); show(); G.showToast(c.length+'件を保存しました');
    };
    bCopy.onclick=function(){ var a=all(); if(!a.length){ G.showToast('保存済みのコードがありません'); return; } G.copyText(a.join('\n\n')); };
    bShare.onclick=function(){ var a=all(); if(!a.length){ G.showToast('保存済みのコードがありません'); return; } G.shareText(a.join('\n\n')); };
    bEnd.onclick=function(){ G.clearExchangeJob(); p.remove(); G.goHome(); };
    show();
  }

  function init(){ build(); tick(0); }
  if(document.body) init(); else document.addEventListener('DOMContentLoaded',init);
  setInterval(function(){ if(document.body && !document.getElementById('gw-ex-panel')) build(); },1500);
})();
""".trimIndent()

/**
 * Home page of the wallet site; it is loaded when no brand extra is given and by goHome.
 */
private const val HOME_URL = "https://wallet.vaton.jp/"
/**
 * Every job starts on this page; the script sees the path ending in "/point/brands" and runs its
 * brand-selection step there.
 */
private const val BRANDS_URL = HOME_URL + "point/brands"
/**
 * Preference key for the job JSON; getExchangeJob reads it each time the script runs, and
 * clearExchangeJob removes it.
 */
private const val KEY_JOB = "exchangeJob"
/**
 * Preference key for the saved results, a JSON array of strings that only grows, through
 * saveExchangeResult.
 */
private const val KEY_RESULTS = "exchangeResults"

/** WebViewでvatonを開き、交換スクリプトを毎ページ注入する。 */
class MainActivity : Activity() {
    /**
     * Assigned in onCreate before any page loads, so the client callback and the bridge methods
     * can rely on it.
     */
    private lateinit var webView: WebView
    /**
     * Shared by the activity and every Bridge call, so the job written in onCreate is what the
     * script reads on the next page load; a new activity also reads earlier results from this same
     * file.
     */
    private val prefs by lazy { getSharedPreferences("belte_tix", MODE_PRIVATE) }
    /**
     * Progress dialog for hidden jobs; the first exchangeProgress creates it, and endHidden sets
     * it back to null so the next hidden job builds a fresh one.
     */
    private var progress: ProgressDialog? = null

    /**
     * Settings, the bridge and the client are all set before the first loadUrl, because the script
     * needs the bridge from its very first run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true // スクリプトがsessionStorageを使う
        // This name must match window.BelteTix in the script; without it the script returns at its
        // second check and does nothing.
        webView.addJavascriptInterface(Bridge(), "BelteTix")
        webView.webViewClient = object : WebViewClient() {
            // Runs after every finished page, not just the first, because each navigation gives a
            // fresh window; the script's window.__gwEx flag stops a second injection into the same
            // page, and its sessionStorage state carries progress across pages.
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(VATON_EXCHANGE_JS, null)
            }
        }
        // With no brand extra the app only opens the home page; a job already in preferences is
        // left there, and the script still acts on it while it is under 30 minutes old.
        val brand = intent.getStringExtra("brand")
        if (brand == null) {
            webView.loadUrl(HOME_URL)
            return
        }
        // 交換ジョブを保存してブランド一覧から始める
        val hidden = intent.getBooleanExtra("hidden", false)
        // points defaults to 0 when absent; at is the start time the script uses to expire the job
        // and to tell this job's session state from an earlier one. For example, a job with at = T
        // is cleared and ignored on any page loaded after T + 1,800,000 ms.
        val job = JSONObject().put("brand", brand).put("points", intent.getIntExtra("points", 0))
            .put("at", System.currentTimeMillis()).put("hidden", hidden)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the getExchangeJob call made after the page loads already sees the job.
        prefs.edit().putString(KEY_JOB, job.toString()).apply()
        // In hidden mode the page is never shown; the user sees only the progress dialog until
        // endHidden makes the WebView visible again.
        if (hidden) webView.visibility = View.INVISIBLE
        webView.loadUrl(BRANDS_URL)
    }

    /**
     * Bridge methods run off the main thread, so the Toast is posted to the UI thread.
     */
    private fun toast(msg: String) = runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }

    /** スクリプトから呼ばれる窓口（WebViewのバックグラウンドスレッドで呼ばれる）。 */
    inner class Bridge {
        /**
         * Returns "" when no job is stored, and the script treats an empty string as no job and
         * stops.
         */
        @JavascriptInterface
        fun getExchangeJob(): String = prefs.getString(KEY_JOB, null) ?: ""

        /**
         * Called by the script when a job is older than 30 minutes, by the panel's end button, and
         * by endHidden.
         */
        @JavascriptInterface
        fun clearExchangeJob() = prefs.edit().remove(KEY_JOB).apply()

        /**
         * Read-modify-write of the whole array, locked on this bridge so two overlapping calls
         * cannot both read the old array and lose one entry. Duplicates are not filtered, so
         * pressing the panel's get-code button twice stores the same code twice.
         */
        @JavascriptInterface
        fun saveExchangeResult(text: String) = synchronized(this) {
            // Example: stored ["a"] plus text "b" becomes ["a","b"]. The script formats each entry
            // as brand, points with commas and "pt", a newline, then the code or link.
            prefs.edit().putString(KEY_RESULTS, JSONArray(getExchangeResults()).put(text).toString()).apply()
        }

        /**
         * "[]" when nothing is saved, so the panel's JSON.parse gets an empty list rather than an
         * error.
         */
        @JavascriptInterface
        fun getExchangeResults(): String = prefs.getString(KEY_RESULTS, null) ?: "[]"

        /**
         * The panel uses this for its "nothing found yet" and "saved N items" messages.
         */
        @JavascriptInterface
        fun showToast(msg: String) = toast(msg)

        @JavascriptInterface
        fun copyText(text: String) {
            // The text is every saved entry joined by blank lines, as gathered by the panel's copy
            // button; "BelteTix" is only the clip label.
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("BelteTix", text))
            toast("コピーしました")
        }

        @JavascriptInterface
        fun shareText(text: String) {
            // A chooser opens every time, so the user picks where the note goes instead of going
            // to a default app.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, "メモに保存"))
        }

        /**
         * loadUrl must run on the UI thread, hence the post. The panel calls clearExchangeJob just
         * before this, so the script injected into the home page finds no job and stays idle.
         */
        @JavascriptInterface
        fun goHome() = runOnUiThread { webView.loadUrl(HOME_URL) }

        /**
         * The script's say() calls this only for hidden jobs. Each call replaces the dialog's
         * message, so the countdown shows 3, 2, 1 in the same dialog.
         */
        @JavascriptInterface
        fun exchangeProgress(msg: String) = runOnUiThread {
            // Created once and reused; it cannot be cancelled, so the user cannot close it while
            // the script is still pressing buttons on the invisible page.
            val p = progress ?: ProgressDialog(this@MainActivity).also { it.setCancelable(false); it.show(); progress = it }
            p.setMessage(msg)
        }

        /**
         * Receives the new codes and links the script collected; saveExchangeResult has already
         * stored each of them before this call, so here they are only shown.
         */
        @JavascriptInterface
        fun exchangeDone(json: String) {
            val codes = JSONArray(json)
            // An empty array means the completion text appeared but no new code showed up within
            // about 20 seconds. Otherwise the codes are listed one per line, e.g. ["A","B"]
            // becomes "A\nB".
            endHidden(if (codes.length() == 0) "交換は完了しました。コードはvatonの「マイギフト」で確認してください"
                else (0 until codes.length()).joinToString("\n") { codes.getString(it) })
        }

        /**
         * msg holds the script's reason plus a diagnostic block with the page URL and up to 700
         * characters of page text.
         */
        @JavascriptInterface
        fun exchangeFailed(msg: String) = endHidden(msg)

        // 非表示の交換が終わったら、進捗を閉じてジョブを消し、WebViewを戻して結果を見せる
        private fun endHidden(msg: String) = runOnUiThread {
            // Dismissed and nulled so that a later hidden job gets a new dialog.
            progress?.dismiss()
            progress = null
            // Clearing the job here means pages loaded from now on no longer resume the exchange.
            clearExchangeJob()
            webView.visibility = View.VISIBLE
            // The alert only closes; the page stays on whatever screen the script reached.
            AlertDialog.Builder(this@MainActivity).setTitle(R.string.app_name).setMessage(msg).setPositiveButton("OK", null).show()
        }
    }
}
