/*
 * Runs MainActivity under Robolectric and checks the native side of the bridge. It covers startup
 * with and without a job, the stored job fields, results that persist across activities, the
 * clipboard, the share chooser, going home, and the hidden-mode progress and result dialogs. The
 * tests call bridge methods directly instead of from script. The injected script never runs; only
 * its text is checked.
 */
package net.beltetix.app

import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create, start and resume, so onCreate has already stored any job and called
     * loadUrl by the time the activity is returned.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private fun webView(a: MainActivity) = a.findViewById<WebView>(R.id.webView)
    /**
     * The shadow returns the very object passed to addJavascriptInterface, so its calls use the
     * same preferences and WebView as the activity.
     */
    private fun bridge(a: MainActivity) = shadowOf(webView(a)).getJavascriptInterface("BelteTix") as MainActivity.Bridge
    /**
     * Every job here asks for 1000 points of one brand; only the hidden flag varies, and it
     * decides whether the WebView starts invisible.
     */
    private fun job(hidden: Boolean) = start(Intent().putExtra("brand", "Amazon").putExtra("points", 1000).putExtra("hidden", hidden))
    private fun lastMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun plainStartOpensHomeAndInjectsScript() {
        val web = webView(start())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        val shadow = shadowOf(web)
        assertTrue(shadow.getJavascriptInterface("BelteTix") is MainActivity.Bridge)
        assertEquals("https://wallet.vaton.jp/", shadow.lastLoadedUrl)
        // Page-load callbacks, a second loadUrl and idling the main looper let onPageFinished run
        // again; the check looks for a call that only the script's text contains.
        shadow.performSuccessfulPageLoadClientCallbacks()
        web.loadUrl("https://wallet.vaton.jp/point/brands") // 次のページを開くたびに注入される
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.lastEvaluatedJavascript.contains("G.getExchangeJob()"))
    }

    @Test
    fun startWithJobSavesItAndOpensBrands() {
        val before = System.currentTimeMillis()
        val a = job(true)
        val j = JSONObject(bridge(a).getExchangeJob())
        assertEquals("Amazon", j.getString("brand"))
        assertEquals(1000, j.getInt("points"))
        // at must fall between the times taken just before and just after the activity started.
        assertTrue(j.getBoolean("hidden") && j.getLong("at") in before..System.currentTimeMillis())
        assertEquals("https://wallet.vaton.jp/point/brands", shadowOf(webView(a)).lastLoadedUrl)
        assertEquals(View.INVISIBLE, webView(a).visibility)
        // After clearing, getExchangeJob returns the empty string that the script reads as no job.
        bridge(a).clearExchangeJob()
        assertEquals("", bridge(a).getExchangeJob())
    }

    @Test
    fun bridgeKeepsResultsCopiesSharesAndGoesHome() {
        val a = job(false)
        bridge(a).saveExchangeResult("Amazon 1,000pt\nAAAA-BBBB-CCCC")
        bridge(a).saveExchangeResult("Amazon 1,000pt\nDDDD-EEEE-FFFF")
        // A second activity reads the same preference file and sees both results in the order they
        // were saved.
        val saved = JSONArray(bridge(start()).getExchangeResults())
        assertEquals(listOf("Amazon 1,000pt\nAAAA-BBBB-CCCC", "Amazon 1,000pt\nDDDD-EEEE-FFFF"), List(saved.length()) { saved.getString(it) })

        bridge(a).copyText("copied")
        assertEquals("copied", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        bridge(a).shareText("memo")
        // shareText wraps the send intent in a chooser, so the send intent sits in the chooser's
        // EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "memo", send.action to send.getStringExtra(Intent.EXTRA_TEXT))

        bridge(a).goHome()
        assertEquals("https://wallet.vaton.jp/", shadowOf(webView(a)).lastLoadedUrl)
    }

    @Test
    fun hiddenJobReportsProgressDoneAndFailure() {
        val a = job(true)
        // Two progress calls must update one dialog, with the later message winning, rather than
        // open two.
        bridge(a).exchangeProgress("3秒後に「交換する」を自動で押します")
        bridge(a).exchangeProgress("2秒後に「交換する」を自動で押します")
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        assertEquals("2秒後に「交換する」を自動で押します", shadowOf(progress).message.toString())

        // Done closes the progress dialog, clears the job, shows the WebView and lists the codes
        // one per line.
        bridge(a).exchangeDone("[\"AAAA-BBBB-CCCC\",\"https://gift.example/x\"]")
        assertFalse(progress.isShowing)
        assertEquals("AAAA-BBBB-CCCC\nhttps://gift.example/x", lastMessage())
        assertEquals("" to View.VISIBLE, bridge(a).getExchangeJob() to webView(a).visibility)

        // An empty list falls back to the message that points to the gift list on the site.
        bridge(a).exchangeDone("[]")
        assertTrue(lastMessage().contains("マイギフト"))

        // A new hidden job is needed because exchangeDone cleared the first; failure ends it the
        // same way and shows the reason as given.
        val b = job(true)
        bridge(b).exchangeFailed("交換画面で先に進めませんでした")
        assertEquals("交換画面で先に進めませんでした", lastMessage())
        assertEquals("" to View.VISIBLE, bridge(b).getExchangeJob() to webView(b).visibility)
    }
}
