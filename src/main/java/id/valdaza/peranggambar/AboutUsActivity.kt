/*
 * Shows a fixed about page by loading an HTML file bundled in the app's assets into a WebView,
 * with an action-bar up arrow that behaves like the back button.
 */
package id.valdaza.peranggambar

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView

class AboutUsActivity : AppCompatActivity() {

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Tentang Aplikasi Ini"

        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl("file:///android_asset/about_us.html")
    }

    /**
     * The up arrow leaves the screen through onBackPressed, and the item is still passed to the
     * superclass, whose result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
