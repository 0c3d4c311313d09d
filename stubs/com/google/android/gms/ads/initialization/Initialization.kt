// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener and
// InitializationStatus (adapter name -> its state).
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}

class InitializationStatus(val adapterStatusMap: Map<String, String>)
