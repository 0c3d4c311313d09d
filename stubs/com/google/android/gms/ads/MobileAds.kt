// Stand-in for the Google Mobile Ads SDK's MobileAds: no ad service here, so initialising finds no
// ad network adapters and reports that status to the listener on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val status = InitializationStatus(emptyMap())
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(status) }
    }
}
