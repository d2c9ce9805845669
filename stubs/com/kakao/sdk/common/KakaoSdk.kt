// Stand-in for the Kakao SDK (sign-in and KakaoTalk sharing, not rebuilt): only the members MainActivity calls.
package com.kakao.sdk.common

import android.content.Context
import android.content.pm.PackageManager

object KakaoSdk {
    lateinit var appKey: String

    /**
     * Ignores the context; the real init keeps it.
     */
    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }

    fun isKakaoTalkInstalled(context: Context) = try {
        context.packageManager.getPackageInfo("com.kakao.talk", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
