// Stand-in for the Kakao SDK's token store: the token is held in memory.
package com.kakao.sdk.auth

import com.kakao.sdk.auth.model.OAuthToken

class AuthApiClient {
    var token: OAuthToken? = null

    fun hasToken() = token != null

    companion object {
        val instance = AuthApiClient()
    }
}
