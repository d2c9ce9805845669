// Stand-in for the Kakao SDK's client errors.
package com.kakao.sdk.common.model

/**
 * Only three of the real SDK's many causes.
 */
enum class ClientErrorCause { Cancelled, NotSupported, TokenNotFound }

class ClientError(val reason: ClientErrorCause) : RuntimeException(reason.name)
