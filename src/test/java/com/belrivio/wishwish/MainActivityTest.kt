/*
 * Robolectric tests that start MainActivity through the app's launch intent and judge it only by
 * what it leaves behind: the WebView's URL and history, started activities, shown dialogs, log
 * lines and WorkManager state. follow plays the WebView's part by calling its client's
 * shouldOverrideUrlLoading and then draining the main looper. The ad and Kakao classes used here
 * act at once and keep the Kakao token in one process-wide AuthApiClient. tearDown clears that
 * token and Firebase's apps so that each test starts fresh.
 */
package com.belrivio.wishwish

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.kakao.sdk.auth.AuthApiClient
import java.lang.reflect.Proxy
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val myUrl = app.getString(R.string.my_url)
    private val page = myUrl + "wish/7"

    @After
    fun tearDown() {
        FirebaseApp.clearInstancesForTest()
        AuthApiClient.instance.token = null
    }

    // Builds MainActivity as the launcher does (launch also starts it), with the manifest's providers set up first (the host's part);
    // resources, when given, stand in for the activity's own.
    private fun build(extras: Bundle = Bundle(), resources: Resources? = null): ActivityController<MainActivity> {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Extras ride on the launcher intent, so onCreate sees them; the !! fails if no activity
        // is declared as launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtras(extras)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Set before any lifecycle step so that onCreate already reads the replacement;
        // ReflectionHelpers looks the field up along the activity's class chain.
        resources?.let { ReflectionHelpers.setField(controller.get(), "mResources", it) }
        return controller
    }

    private fun launch(extras: Bundle = Bundle(), resources: Resources? = null) = build(extras, resources).setup()

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.webView)

    private fun follow(activity: MainActivity, url: String): Boolean {
        // Every method of the proxy answers with the parsed URL, so the client may call only
        // getUrl on it.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) }
        // Calls the client the way WebView would for a navigation; true means the activity took
        // the URL itself instead of letting WebView load it.
        val overridden = shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), request as WebResourceRequest)
        shadowOf(Looper.getMainLooper()).idle()
        return overridden
    }

    /**
     * Robolectric resets the log for each test, so this counts the ads shown since this test
     * began.
     */
    private fun adsShown() = ShadowLog.getLogsForTag("ContentValues").count { it.msg == "Ad showed fullscreen content." }

    private fun shareLink(): String {
        // assertShared expects the title from C.TI.TD.T and the image from the first C.THL entry's
        // TH.THU to come back as Title and Image.
        val json = """{"P":{"DID":"d","SNM":"s","SIC":"i"},"C":{"TI":{"TD":{"T":"My wish"}},"THL":[{"TH":{"THU":"https://img.example/1.png"}}]}}"""
        return "intent://send?appkey=k&template_json=" + URLEncoder.encode(json, "UTF-8")
    }

    private fun assertShared(uri: Uri) {
        assertEquals(app.getString(R.string.kakao_templateID), uri.getQueryParameter("template_id"))
        val args = JSONObject(uri.getQueryParameter("template_args")!!)
        assertEquals("My wish", args.getString("Title"))
        assertEquals("https://img.example/1.png", args.getString("Image"))
    }

    @Test
    fun startShowsMainLayoutWithMyUrl() {
        val web = webView(launch().get())
        assertEquals(myUrl, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(!web.settings.supportMultipleWindows())
        // One ad already shows during launch: the interstitial's load is posted to the main looper
        // and runs while setup idles it.
        assertEquals(1, adsShown())
    }

    @Test
    fun startOpensFirstAppDeepLink() {
        val extras = Bundle().apply {
            // url1 contains myUrl only after '?', so it must not count as an app link; url3 is
            // then the first that does, and it beats url4.
            putString("url1", "https://other.example/?" + myUrl)
            putString("url3", page)
            putString("url4", myUrl + "later")
        }
        assertEquals(page, shadowOf(webView(launch(extras).get())).lastLoadedUrl)
    }

    @Test
    fun newIntentLoadsAppUrlElseMyUrl() {
        val controller = launch()
        controller.newIntent(Intent().putExtra("url", page))
        assertEquals(page, shadowOf(webView(controller.get())).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("url", "https://other.example/"))
        assertEquals(myUrl, shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun interstitialAfterMoreThanThreeLinksToCheckUrl() {
        val activity = launch().get()
        val check = myUrl.trimEnd('/') + app.getString(R.string.check_url)
        // Each of these three returns false, so WebView loads them itself, and none shows an ad;
        // the fourth link shows one and the fifth shows none.
        listOf(myUrl + "a", check + "1", check + "2").forEach { assertEquals(false, follow(activity, it)) }
        assertEquals(1, adsShown())
        follow(activity, check + "3")
        assertEquals(2, adsShown())
        follow(activity, check + "4")
        assertEquals(2, adsShown())
    }

    @Test
    fun failedAdShowsPageThenLeavesOpenPageAlone() {
        val res = app.resources
        val noAdUnit = object : Resources(res.assets, res.displayMetrics, res.configuration) {
            // An ad unit id that the interstitial loader rejects, so the ad load fails from the
            // start.
            override fun getString(id: Int) = if (id == R.string.ad_inter) "no-ad-unit" else super.getString(id)
        }
        val activity = launch(resources = noAdUnit).get()
        val web = webView(activity)
        assertEquals(myUrl, shadowOf(web).lastLoadedUrl)
        web.loadUrl(page)
        // Four follows, as many as brought an ad in the test above; the same WebView must stay on
        // page with no ad.
        repeat(4) { follow(activity, page) }
        assertSame(web, webView(activity))
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(0, adsShown())
    }

    @Test
    fun signInWithKakaoTalkThenShareThroughIt() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.kakao.talk" })
        val activity = launch().get()
        // The second round runs with the first round's token already held and must still send
        // exactly one intent.
        repeat(2) {
            assertTrue(follow(activity, shareLink()))
            val sent = shadowOf(app).nextStartedActivity
            assertEquals("com.kakao.talk", sent.`package`)
            assertShared(sent.data!!)
            assertNull(shadowOf(app).nextStartedActivity)
            assertTrue(AuthApiClient.instance.hasToken())
        }
    }

    @Test
    fun signInWithKakaoAccountThenShareOnWeb() {
        assertTrue(follow(launch().get(), shareLink()))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https", opened.data!!.scheme)
        assertShared(opened.data!!)
    }

    @Test
    fun intentLinkWithoutTemplateDoesNothing() {
        // The link is taken over, but with no template_json nothing starts and no sign-in happens.
        assertTrue(follow(launch().get(), "intent://send?appkey=k#Intent;scheme=kakaolink;end"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(!AuthApiClient.instance.hasToken())
    }

    @Test
    fun marketLinkStartsStore() {
        assertTrue(follow(launch().get(), "market://details?id=com.belrivio.wishwish"))
        assertEquals("market://details?id=com.belrivio.wishwish", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackThenHomeThenAsksOnce() {
        val activity = launch().get()
        val web = webView(activity)
        shadowOf(web).pushEntryToHistory(page)
        shadowOf(web).pushEntryToHistory(myUrl + "b")
        // Only this back calls goBack, from b to page, since goBackInvocations ends at 1; the next
        // back reaches myUrl another way.
        activity.onBackPressed()
        assertEquals(page, web.url)
        activity.onBackPressed()
        assertEquals(myUrl, web.url)
        shadowOf(web).pushEntryToHistory(myUrl)
        // A back at myUrl keeps the page and shows a single exit dialog instead.
        activity.onBackPressed()
        assertEquals(myUrl, web.url)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun backWhileAdLoadsLeaves() {
        val activity = build().get()
        // onCreate alone: the ad's load is still queued, so only the intro layout shows.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onCreate", ClassParameter.from(Bundle::class.java, null))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Presses back at myUrl to raise the exit dialog, clicks the given button and lets its effects
     * run.
     */
    private fun answerExitDialog(activity: MainActivity, button: Int) {
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun exitDialogYesFinishesNoKeeps() {
        val activity = launch().get()
        answerExitDialog(activity, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(!activity.isFinishing)
        answerExitDialog(activity, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushMessageRunsMyWorker() {
        launch()
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE)
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("google.message_id", "m1").putExtra("from", "123456789012").putExtra("wish", "7"))
        // Firebase's receiver passes the message on by starting a MESSAGING_EVENT service, which
        // Robolectric records instead of running, so the test runs that service itself next.
        val event = waitFor { shadowOf(app).nextStartedService?.takeIf { it.action == "com.google.firebase.MESSAGING_EVENT" } }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, event).create().startCommand(0, 1)
        // OneTimeWorkRequest.from tags the request with the worker's class name, and the work runs
        // on WorkManager's own threads, hence the polling.
        waitFor {
            WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()
                .firstOrNull { it.state == WorkInfo.State.SUCCEEDED }
        }
    }

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms each round, so it fails
     * with AssertionError after about five seconds.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
