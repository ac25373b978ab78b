// Stand-in for Google's ads SDK, which is not served here: initialising it does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}
