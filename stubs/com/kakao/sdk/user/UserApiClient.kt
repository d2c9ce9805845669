// Stand-in for the Kakao SDK's sign-in (not rebuilt): a login issues a fresh token, held by AuthApiClient.
package com.kakao.sdk.user

import android.content.Context
import com.kakao.sdk.auth.AuthApiClient
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import java.util.UUID

class AccessTokenInfo(val token: OAuthToken)

class UserApiClient {
    fun isKakaoTalkLoginAvailable(context: Context) = KakaoSdk.isKakaoTalkInstalled(context)

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) =
        if (isKakaoTalkLoginAvailable(context)) loginWithKakaoAccount(context, callback)
        else callback(null, ClientError(ClientErrorCause.NotSupported))

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        // No sign-in screen appears here; the real login asks the user in a browser or in
        // KakaoTalk.
        val token = OAuthToken(UUID.randomUUID().toString())
        AuthApiClient.instance.token = token
        callback(token, null)
    }

    fun accessTokenInfo(callback: (AccessTokenInfo?, Throwable?) -> Unit) {
        val token = AuthApiClient.instance.token
        if (token == null) callback(null, ClientError(ClientErrorCause.TokenNotFound))
        else callback(AccessTokenInfo(token), null)
    }

    companion object {
        val instance = UserApiClient()
    }
}
