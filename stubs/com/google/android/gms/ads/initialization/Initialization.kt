// Stand-in for Google Mobile Ads initialization (com.google.android.gms.ads.initialization).
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
