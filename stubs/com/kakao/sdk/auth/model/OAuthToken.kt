// Stand-in for the Kakao SDK's token.
package com.kakao.sdk.auth.model

/**
 * Only an access token; the real one also carries a refresh token and expiry times.
 */
class OAuthToken(val accessToken: String)
