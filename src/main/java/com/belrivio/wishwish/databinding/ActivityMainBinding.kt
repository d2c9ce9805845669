/*
 * Inflates activity_main with no parent and unattached, then hands back its root as a WebView,
 * which the caller must attach itself.
 */
package com.belrivio.wishwish.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.belrivio.wishwish.R

// View binding of layout activity_main, as view binding would generate it.
class ActivityMainBinding private constructor(val root: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as WebView)
    }
}
