// Stand-in for the Kakao SDK's browser opener.
package com.kakao.sdk.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object KakaoCustomTabsClient {
    fun openWithDefault(context: Context, uri: Uri) {
        val service = context.packageManager
            .queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
            .firstOrNull() ?: throw UnsupportedOperationException("No browser offers custom tabs")
        open(context, uri, service.serviceInfo.packageName)
    }

    fun open(context: Context, uri: Uri, packageName: String? = null) {
        // Starts a plain view intent where the real client launches a Custom Tab.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
    }
}
