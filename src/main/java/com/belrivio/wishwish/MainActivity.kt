/*
 * Hosts the app's web site in a WebView behind an intro screen. When ads are enabled, a
 * full-screen ad is loaded first, and the web layout replaces the intro once that ad loads or
 * fails. The start URL is the configured home URL unless one of the url..url9 extras has the same
 * scheme, host and port; onNewIntent later reloads with a new extra. Navigations are intercepted:
 * intent: links yield a share template whose title and image are stored in fields, then shared
 * through the Kakao SDK after a token check or login. Counted navigations to a check URL trigger
 * further interstitials.
 */
package com.belrivio.wishwish;

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.kakao.sdk.auth.AuthApiClient
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.link.LinkClient
import com.kakao.sdk.link.WebSharerClient
import com.kakao.sdk.user.UserApiClient
import com.belrivio.wishwish.databinding.ActivityMainBinding
import java.net.URISyntaxException
import java.net.URLDecoder
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Title and image URL from the last template parsed in handleIntentUrl; shareKakaoLink reads
     * them, so they must be set before any share path runs.
     */
    private var title: String = ""
    private var imageUrl: String = ""

    /**
     * True until the first ad load succeeds or fails, so the web layout is built only once from
     * the ad callbacks and not again for later ads.
     */
    private var adPending = true

    private var interstitialAd: InterstitialAd? = null
    /**
     * Counts WebView navigations since the last ad; compared against maxNavigations only when the
     * URL matches the check string.
     */
    private var navigationCount = 0
    private val maxNavigations = 3

    /**
     * URL the WebView loads; starts as the home URL and may be replaced by a matching deep link or
     * a new intent's extra.
     */
    private var urlCheck = ""
    /**
     * adEnabled decides at launch whether an ad precedes the web view; showadView separately gates
     * the ads requested during navigation.
     */
    private var adEnabled = true
    private var showadView = true

    companion object {
        private const val ADTag = "ContentValues"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        // The intro layout stays up until setupWebView replaces it.
        setContentView(R.layout.activity_intro)

        val urlget = resources.getString(R.string.my_url)
        urlCheck = urlget

        //딥링크 처리
        val deepLinks = arrayOf(intent?.getStringExtra("url").toString(), intent?.getStringExtra("url1").toString(), intent?.getStringExtra("url2").toString(), intent?.getStringExtra("url3").toString(), intent?.getStringExtra("url4").toString(), intent?.getStringExtra("url5").toString(), intent?.getStringExtra("url6").toString(), intent?.getStringExtra("url7").toString(), intent?.getStringExtra("url8").toString(), intent?.getStringExtra("url9").toString())
        // count is post-incremented, so the body sees 1..10 and reads indexes 0..9; the first
        // extra passing isAppUrl wins. A missing extra became the string "null" through toString
        // and fails the containment check.
        var count=0
        while ((count++)<=9) {
            if (isAppUrl(deepLinks[count-1], urlget)) {
                urlCheck = deepLinks[count-1]
                break
            }
        }

        // Initialize Kakao Link SDK
        val kakaoAppKey = resources.getString(R.string.kakao_app_key)
        // The SDK must be initialised before any login or link call made from handleIntentUrl.
        KakaoSdk.init(this, kakaoAppKey)

        // Setup & Init AdMob SDK
        if (adEnabled) {
            // The ad request starts without waiting for initialisation to finish; setupWebView is
            // then reached through the ad load callbacks.
            MobileAds.initialize(this) {}
            showInterstitialAd()
        } else {
            setupWebView()
        }

        Firebase.messaging.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            val token = task.result
        })
    }

    private fun isAppUrl(url: String, base: String): Boolean {
        if (!url.contains(base)) return false
        val target = Uri.parse(url)
        val home = Uri.parse(base)
        return target.scheme.equals(home.scheme, ignoreCase = true) &&
            target.host.equals(home.host, ignoreCase = true) &&
            target.port == home.port
    }

    /**
     * Decodes the URL, splits it on & and records the index of the first part whose key is
     * template_json; without such a part nothing happens. Otherwise it stores the title and image,
     * then shares at once if a valid token exists, or logs in first.
     */
    private fun handleIntentUrl(url: String) {
        val decode_url = URLDecoder.decode(url, "UTF-8")

        val array = decode_url.split("&")

        val iterator = array.iterator()
        var target: Int = -1

        var _target: String = "template_json"

        var _count: Int = 0
        while (iterator.hasNext()) {
            val currentItem = iterator.next().split("=")
            if (currentItem.get(0).equals(_target)) {
                target = _count
                break
            }
            _count++
        }

        // 템플릿 개체
        if (target == -1) {
            return
        } else {
            // Drops the 14 characters of "template_json=" to keep the JSON value. A missing key or
            // malformed JSON throws, which the try block in shouldOverrideUrlLoading catches.
            val strJSON = array[target].substring(14)
            val obj = JSONObject(strJSON)
            val objP =  obj.getJSONObject("P")
            val strDID = objP.getString("DID");
            val strSNM = objP.getString("SNM");
            val strSIC = objP.getString("SIC");

            //기본 템플릿 개체 -> 종류
            val objC =  obj.getJSONObject("C")

            val strGetTI =  objC.getString("TI");
            // TI is itself a JSON string, so it is parsed again to reach TD.T, the share title.
            val objTD =  JSONObject(strGetTI).getJSONObject("TD");
            val strGetTD_T =  objTD.getString("T");

            title = strGetTD_T

            val strGetTHL =  objC.getString("THL")
            // THL loses its first and last characters so the rest parses as one JSON object
            // holding TH.THU, the image URL.
            val trimmedString: String = strGetTHL.substring(1, strGetTHL.length - 1)
            val objTH =  JSONObject(trimmedString).getJSONObject("TH");
            val strGetTH_THU =  objTH.getString("THU");

            imageUrl = strGetTH_THU

            // 토큰 존재 여부 확인
            if (AuthApiClient.instance.hasToken()) {
                // 토큰 확인
                UserApiClient.instance.accessTokenInfo { tokenInfo, error ->
                    // 로그인 필요
                    if (error != null) {
                        // A failed token check falls back to login, whose callbacks share on
                        // success.
                        kakaoLogin()
                    }
                    // 토큰 있음
                    else if (tokenInfo != null) {
                        shareKakaoLink()
                    }
                }
            } else {
                // 로그인 필요
                kakaoLogin()
            }
        }
    }
    /**
     * Fills the custom template's Title and Image arguments from the stored fields. When KakaoTalk
     * is available the returned intent is started; otherwise a web sharer URI is opened in a
     * custom tab.
     */
    private fun shareKakaoLink() {
        val templateId = getString(R.string.kakao_templateID).toLong()
        val templateArgs = HashMap<String, String>()
        templateArgs["Title"] = title
        templateArgs["Image"] = imageUrl

        if (LinkClient.instance.isKakaoLinkAvailable(this)) {
            LinkClient.instance.customTemplate(this, templateId, templateArgs) { linkResult, error ->
                if (error != null) {
                    Log.e(ADTag, "카카오링크 보내기 실패", error)
                } else if (linkResult != null) {
                    Log.d(ADTag, "카카오링크 보내기 성공 ${linkResult.intent}")
                    startActivity(linkResult.intent)
                    Log.w(ADTag, "Warning Msg: ${linkResult.warningMsg}")
                    Log.w(ADTag, "Argument Msg: ${linkResult.argumentMsg}")
                }
            }
        } else {
            // 카카오톡이 없으면 웹 공유
            val sharerUrl = WebSharerClient.instance.customTemplateUri(templateId, templateArgs)
            // An UnsupportedOperationException from the default-browser tab is swallowed.
            try {
                KakaoCustomTabsClient.openWithDefault(this, sharerUrl)
            } catch (e: UnsupportedOperationException) {
            }
            // Tries the plain custom tab as well, ignoring ActivityNotFoundException.
            try {
                KakaoCustomTabsClient.open(this, sharerUrl)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Logs in and shares on success. When KakaoTalk login is available it is tried first; any
     * error other than user cancellation falls back to account login, whose callback shares.
     */
    private fun kakaoLogin() {
        val callback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
            if (error != null) {
                Log.e(ADTag, "로그인 실패", error)
            } else if (token != null) {
                Log.i(ADTag, "로그인 성공 ${token.accessToken}")
                shareKakaoLink()
            }
        }
        UserApiClient.instance.loginWithKakaoTalk(this, callback = callback)

        val accountCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
            if (error != null) {
                Log.e(ADTag, "카카오계정으로 로그인 실패", error)
            } else if (token != null) {
                Log.i(ADTag, "카카오계정으로 로그인 성공 ${token.accessToken}")
                shareKakaoLink()
            }
        }
        if (UserApiClient.instance.isKakaoTalkLoginAvailable(this)) {
            UserApiClient.instance.loginWithKakaoTalk(this, callback = {token: OAuthToken?, error: Throwable? ->
                if (error != null) {
                    Log.e(ADTag, "카카오톡으로 로그인 실패", error)
                    //카카오톡에 연결된 카카오계정이 없는 경우, 카카오 계정으로 로그인. 사용자가 취소한 경우 그대로 return
                    if (error is ClientError && error.reason == ClientErrorCause.Cancelled) {
                        return@loginWithKakaoTalk
                    }
                    //카카오 계정으로 로그인
                    UserApiClient.instance.loginWithKakaoAccount(this, callback = accountCallback)
                } else if (token != null) {
                    Log.i(ADTag, "카카오톡으로 로그인 성공 ${token.accessToken}")
                }
            })
        } else {
            UserApiClient.instance.loginWithKakaoAccount(this, callback = accountCallback)
        }
    }

    //InterstitialAd
    fun showInterstitialAd() {
        // Set your test devices.
        MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(listOf("B3EEABB8EE11C2BE770B684D95219ECB")).build())

        // Each call loads a fresh interstitial; the callbacks below show it as soon as it loads
        // and, on the first outcome only, build the web view.
        val adRequest = AdRequest.Builder().build()

        val adLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                interstitialAd = null
                if (adPending) {
                    // Even if the full screen ad failed to load show a webView.
                    setupWebView()
                    // Clearing the flag keeps later failed loads from rebuilding the layout.
                    adPending = false
                }
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d(ADTag, "Ad was loaded.")
                interstitialAd = ad

                // Clearing interstitialAd on dismissal or show failure means a used ad is never
                // shown again.
                interstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d(ADTag, "Ad was clicked.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        Log.d(ADTag, "Ad dismissed fullscreen content.")
                        interstitialAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        Log.e(ADTag, "Ad failed to show fullscreen content.")
                        interstitialAd = null
                    }

                    override fun onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d(ADTag, "Ad recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d(ADTag, "Ad showed fullscreen content.")
                    }
                }

                // The ad is shown first and the web layout is then inflated underneath it.
                interstitialAd?.show(this@MainActivity)
                if (adPending) {
                    // The Interstitial ad loaded.

                    setupWebView()
                    adPending = false
                }
            }
        }
        // The ad unit ID comes from resources; loading is asynchronous and reports to
        // adLoadCallback.
        InterstitialAd.load(this, resources.getString(R.string.ad_inter), adRequest, adLoadCallback)
    }

    /**
     * Replaces the intro layout with the inflated web layout; webView is looked up only after
     * setContentView, since it is absent before. Multiple windows are off, so new-window requests
     * load in this same view.
     */
    private fun setupWebView() {
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        webView = findViewById(R.id.webView)


        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(false)

        webView.loadUrl(urlCheck)

        // intent: URLs are handled in-app and always consumed, even when parsing throws; market:
        // URLs start an external activity.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url: String = request.url.toString()
                if (url.startsWith("intent:")) {
                    try {
                        // intent 파싱
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME)

                        handleIntentUrl(url)

                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return true
                    }
                } else if (url.startsWith("market:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            this@MainActivity.startActivity(intent)
                        }
                        return true
                    } catch (e: URISyntaxException) {
                        // A market: URL that fails to parse falls through to the counting below
                        // and is loaded by the WebView.
                        e.printStackTrace()
                    }
                }

                //광고
                navigationCount++

                val check = resources.getString(R.string.check_url)
                // With maxNavigations 3, the first three counted navigations never request an ad;
                // a fourth or later whose URL contains the check string does, and the count resets
                // to 0. Non-matching URLs keep counting.
                if (url.contains(check)) {
                    if (navigationCount > maxNavigations) {
                        if (showadView) {
                            showInterstitialAd()
                        }

                        navigationCount = 0
                    }
                }

                // Returning false lets the WebView load the URL itself.
                return false
            }
        }


    }

    /**
     * Asks for confirmation; only the positive button finishes the activity, the negative one just
     * logs.
     */
    private fun showExitDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.app_name))
        builder.setIcon(R.mipmap.ic_logo)
        builder.setMessage("정말 종료하시겠습니까?")
        val positiveListener = DialogInterface.OnClickListener { dialog, value ->
            // 종료
            finish()
        }
        builder.setPositiveButton("네", positiveListener)

        val negativeListener = DialogInterface.OnClickListener { dialog, value ->
            // 취소
            Log.d("MyTag", "negative")
        }
        builder.setNegativeButton("아니오", negativeListener)
        builder.show()
    }

    override fun onBackPressed() {
        // Before setupWebView runs, the intro layout has no webView, so default back handling
        // applies.
        val webView = findViewById<WebView>(R.id.webView) ?: return super.onBackPressed()

        val url = webView.url.toString()
        val strmy_url = resources.getString(R.string.my_url)

        // An exact string match with the home URL prompts to exit; other pages go back in history,
        // or reload home when there is none.
        if (url==strmy_url){
            showExitDialog()
        }

        // 백버튼을 눌렀을 때 이전 페이지로 이동
        else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            webView.loadUrl(resources.getString(R.string.my_url))
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        var strNewIntent = intent?.getStringExtra("url").toString()
        // A missing extra became "null" through toString and fails isAppUrl, so empty or foreign
        // values fall back to the home URL.
        if (strNewIntent.length<=0 || !isAppUrl(strNewIntent, resources.getString(R.string.my_url))) { strNewIntent = resources.getString(R.string.my_url) }
        urlCheck = strNewIntent
        // Before the web view exists, only urlCheck changes; setupWebView loads it later.
        if (::webView.isInitialized) webView.loadUrl(urlCheck)
    }
}
