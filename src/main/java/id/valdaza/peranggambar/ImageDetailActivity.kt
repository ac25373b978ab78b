/*
 * Shows one image described by the launching intent's extras, under a banner ad, and lets the user
 * save it to or share it from a folder in the public pictures directory. setUp loads the thumbnail
 * and copies the extras into shared preferences. The save and share menu items first check the
 * storage permissions. If they are missing, the permissions are requested, and
 * onRequestPermissionsResult resumes the same action by its request code. Both actions download
 * the full image into one file per id only when that file is absent, so a file written by either
 * action is reused by the other.
 */
package id.valdaza.peranggambar

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.Picasso
import java.io.File

class ImageDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before loadAd is called, so it must not be touched earlier.
     */
    lateinit var mAdView : AdView

    /**
     * These codes are how onRequestPermissionsResult tells which action to resume, so they must
     * stay distinct.
     */
    val REQUEST_PERMISSION_FOR_SAVE_IMAGE = 100
    val REQUEST_PERMISSION_FOR_SHARE_IMAGE = 200

    override fun onCreate ( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_detail)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs after setContentView because setUp looks up the image view in that layout.
        setUp()
    }

    /**
     * Reads only the intent, so it assumes the extras id, image, thumbnail and created were set by
     * the caller.
     */
    fun setUp () {
        val thumbnail = intent.getStringExtra("thumbnail")

        val imgImageDetailImage = findViewById<ImageView>(R.id.img_image_detail_image)
        Picasso.with(this)
                .load(MEDIA_ENDPOINT + thumbnail)
                .placeholder(R.drawable.ic_action_image)
                .into(imgImageDetailImage)

        val prefs = getSharedPreferences("id.valdaza.peranggambar", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // A missing id is stored as 0.
        editor.putInt("id", intent.getIntExtra("id", 0))
        editor.putString("image", intent.getStringExtra("image"))
        editor.putString("thumbnail", intent.getStringExtra("thumbnail"))
        editor.putString("created", intent.getStringExtra("created"))
        // commit writes the values before returning, unlike apply.
        editor.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        } else if (id == R.id.menu_image_detail_save) {
            // Both permissions must be granted, as decided by permissionGranted.
            if ( !permissionGranted(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_FOR_SAVE_IMAGE)
            } else {
                saveImage()
            }
        } else if (id == R.id.menu_image_detail_share) {
            if (!permissionGranted(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_FOR_SHARE_IMAGE)
            } else {
                shareImage()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only if every listed permission is granted, and stops at the first denied one.
     * For example, with write granted and read denied, the result is false after two checks. An
     * empty array returns false.
     */
    fun permissionGranted (permissions: Array<String>): Boolean {
        var granted = false
        var index = 0;
        while (permissions.size > index) {
            val permission = permissions[index]
            if ( ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ) {
                granted = true
            } else {
                granted = false
                break
            }
            index++
        }
        return granted
    }

    fun saveImage () {
        // Save and share both use this folder and file name, so they must stay in step.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Perang Gambar")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // For example, id 42 gives peranggambar_42.jpg, and a missing id gives peranggambar_0.jpg.
        val filename = "peranggambar_${intent.getIntExtra("id", 0)}.jpg"
        val f = File(dir, filename)
        // An existing file counts as already saved, even one written by a share, so no download is
        // made.
        if (!f.exists()) {
            val image = intent.getStringExtra("image")
            // Streams the full image into f, then reports success or failure through result.fold.
            Fuel.download(MEDIA_ENDPOINT + image)
                    .destination { _,_ ->
                        f
                    }
                    .response { _, _, result ->
                        result.fold({
                            Toast.makeText(this, "Gambar berhasil disimpan", Toast.LENGTH_LONG).show()
                        }, {
                            // A failed download leaves no file to be taken as saved later.
                            f.delete()
                            Toast.makeText(this, "Maaf, terjadi kesalahan", Toast.LENGTH_LONG).show()
                        })
                    }
        } else {
            Toast.makeText(this, "Gambar sudah pernah disimpan", Toast.LENGTH_LONG).show()
        }
    }

    fun shareImage () {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Perang Gambar")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val filename = "peranggambar_${intent.getIntExtra("id", 0)}.jpg"
        val f = File(dir, filename)

        // A file left by an earlier save or share is shared without downloading again.
        if (!f.exists()) {
            val image = intent.getStringExtra("image")
            Fuel.download(MEDIA_ENDPOINT + image)
                    .destination { _,_ ->
                        f
                    }
                    .response { _, _, result ->
                        result.fold({
                            _shareImage(f)
                        }, {
                            // A failed download leaves no file to be taken as saved later.
                            f.delete()
                            Toast.makeText(this, "Maaf, terjadi kesalahan", Toast.LENGTH_LONG).show()
                        })
                    }
        } else {
            _shareImage(f)
        }
    }

    /**
     * Sends the file as a JPEG stream through a file Uri and lets the user pick the target app.
     */
    fun _shareImage (f: File) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/jpeg"
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
        startActivity(Intent.createChooser(share, "Share Perang Gambar"))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_FOR_SAVE_IMAGE) {
            // Only the first result is checked, which is the write permission because of the order
            // in which both permissions were requested.
            if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                saveImage()
            } else {
                Toast.makeText(this, "Harap ijinkan aplikasi ini agar bisa melakukan penyimpanan", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == REQUEST_PERMISSION_FOR_SHARE_IMAGE) {
            if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                shareImage()
            } else {
                Toast.makeText(this, "Harap ijinkan aplikasi ini agar bisa share gambar", Toast.LENGTH_LONG).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the save and share items that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_image_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
