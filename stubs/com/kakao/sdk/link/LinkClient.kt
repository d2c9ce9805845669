// Stand-in for the Kakao SDK's KakaoTalk sharing (not rebuilt): builds the share intent and the web sharer URI.
package com.kakao.sdk.link

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.kakao.sdk.common.KakaoSdk
import org.json.JSONObject

class LinkResult(val intent: Intent, val warningMsg: Map<String, String>, val argumentMsg: Map<String, String>)

private fun templateUri(base: String, templateId: Long, templateArgs: Map<String, String>?) =
    Uri.parse(base).buildUpon()
        .appendQueryParameter("appkey", KakaoSdk.appKey)
        .appendQueryParameter("template_id", templateId.toString())
        .appendQueryParameter("template_args", JSONObject(templateArgs ?: emptyMap<String, String>()).toString())
        .build()

class LinkClient {
    fun isKakaoLinkAvailable(context: Context) = KakaoSdk.isKakaoTalkInstalled(context)

    fun customTemplate(context: Context, templateId: Long, templateArgs: Map<String, String>? = null,
                       callback: (LinkResult?, Throwable?) -> Unit) {
        // Builds the intent locally; the real client validates the template through Kakao's server
        // before returning it.
        val intent = Intent(Intent.ACTION_VIEW, templateUri("kakaolink://send", templateId, templateArgs))
            .setPackage("com.kakao.talk")
        callback(LinkResult(intent, emptyMap(), emptyMap()), null)
    }

    companion object {
        val instance = LinkClient()
    }
}

class WebSharerClient {
    fun customTemplateUri(templateId: Long, templateArgs: Map<String, String>? = null) =
        templateUri("https://sharer.kakao.com/picker/link", templateId, templateArgs)

    companion object {
        val instance = WebSharerClient()
    }
}
