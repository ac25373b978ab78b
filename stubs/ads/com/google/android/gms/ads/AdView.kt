// Stand-in for Google's ads SDK, which is not served here: a banner view that stays empty, takes
// no room, and fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    fun loadAd(request: AdRequest) {}
}
