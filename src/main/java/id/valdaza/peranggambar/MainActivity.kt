/*
 * Shows a paged grid of images fetched as JSON from the server's image list endpoint, optionally
 * filtered by a search keyword kept in shared preferences. onCreate wires up the grid, drawer and
 * swipe refresh, clears any stored keyword, then calls getInitialImageListFromServer, which
 * replaces the adapter's whole list. Scrolling to the bottom calls getNextImageListFromServer to
 * append items after the last id, and pulling down calls getPreviousImageListFromServer to insert
 * items before the first id. Every loader rereads the stored keyword, so the search dialog and
 * _gotoLatest write it first and then reload from scratch. endOfList and latestImageId are reset
 * on each reload and keep the bottom-of-list loader from repeating requests.
 */
package id.valdaza.peranggambar

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.Toast

import com.github.kittinunf.fuel.httpGet
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson

import id.valdaza.peranggambar.adapters.GridViewAdapter
import id.valdaza.peranggambar.data.Image

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // Assigned in onCreate before loadAd; reading it earlier throws.
    lateinit var mAdView : AdView

    // Holds the single "search_keyword" entry that all three loaders read; an absent entry reads
    // as an empty string, which means the unfiltered list.
    var sharedPreferences: SharedPreferences? = null
    // Copy of the keyword used by the most recent load; onPrepareOptionsMenu reads it to decide
    // whether the exit-from-search item shows.
    var search_keyword : String? = ""
    // Its data list backs the grid; every loader mutates that list and then calls
    // notifyDataSetChanged.
    var adapter: GridViewAdapter? = null
    var imageGridView : GridView? = null
    // Set once a next-page request returns an empty list; it blocks further bottom-of-list loads
    // until getInitialImageListFromServer resets it.
    var endOfList = false
    // Id of the last item for which a next-page request was sent; getNextImageListFromServer
    // compares against it so repeated scroll callbacks at the same bottom send one request.
    var latestImageId : Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        setSupportActionBar(toolbar)

        // The toggle ties the drawer to the toolbar's navigation button; syncState sets the icon
        // to match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        sharedPreferences = getSharedPreferences("id.valdaza.peranggambar", Context.MODE_PRIVATE)

        imageGridView = findViewById<GridView>(R.id.gridView)
        imageGridView?.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Example: 20 items, first visible at 14, 6 visible gives 14 + 6 = 20 >= 20, so
                // the next page loads; totalItemCount > 0 keeps the still-empty grid from asking
                // for a next page before the first load returns.
                if (!endOfList && totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    getNextImageListFromServer()
                }
            }
        })

        imageGridView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes the adapter's data list directly, and each image field
                // travels as its own extra to ImageDetailActivity.
                var image : Image? = adapter?.data?.get(position)
                val intent = Intent(applicationContext, ImageDetailActivity::class.java)
                intent.putExtra("id", image?.id)
                intent.putExtra("image", image?.image)
                intent.putExtra("thumbnail", image?.thumbnail)
                intent.putExtra("created", image?.created)
                intent.putExtra("tags", image?.tags)
                startActivity(intent)
            }
        })

        // --- set the data
        adapter = GridViewAdapter(this, R.layout.grid_image_view_item, ArrayList<Image>())
        // The adapter starts empty, so until the first response arrives onScroll sees zero items
        // and starts no load.
        imageGridView?.setAdapter(adapter)

        // --- swipe refresh
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The previous page is anchored on the first item's id, so with an empty list
                // there is nothing to ask for and the spinner is just stopped.
                if (adapter!!.data!!.count() > 0) {
                    getPreviousImageListFromServer()
                }
                else {
                    swipeRefresh.isRefreshing = false
                }
            }
        })

        // --- We initialize the search keyword here.
        sharedPreferences?.edit()?.let {
            // Clearing the keyword on every creation makes each new start show the unfiltered
            // list; commit writes synchronously, so the load below reads the cleared value.
            it.remove("search_keyword")
            it.commit()
        }

        getInitialImageListFromServer()
    }

    fun getInitialImageListFromServer() {
        // The progress bar replaces the grid and the no-result message until the response arrives.
        image_list_progress_bar.visibility = View.VISIBLE
        swipeRefresh.visibility = View.GONE
        txt_sorry_no_result.visibility = View.GONE
        // Reread from preferences because the search dialog and _gotoLatest store the new keyword
        // there before calling this.
        search_keyword = sharedPreferences?.getString("search_keyword", "")
        // For the keyword "cat dog", searching is "?search=cat%20dog".
        val searching = if (search_keyword!!.isNotEmpty()) {
            "?search=" + Uri.encode(search_keyword)
        } else {
            ""
        }

        if (search_keyword.isNullOrEmpty()) {
            // --- We want to display the latest images.
            supportActionBar?.setTitle("Gambar Terbaru")
        } else {
            supportActionBar?.setTitle("Cari: " + search_keyword)
        }
        // Makes onPrepareOptionsMenu run again with the new search_keyword, so the
        // exit-from-search item follows it.
        invalidateOptionsMenu()

        // Unlike the two paging loaders, this URL carries no prev or next anchor.
        val url = WEB_ENDPOINT + "/api/image/list/" + searching
        url.httpGet().response {request, response, result ->
            image_list_progress_bar.visibility = View.GONE
            swipeRefresh.visibility = View.VISIBLE

            // A non-200 status leaves the current list untouched and only shows a toast; the grid
            // is made visible again either way.
            if (response.statusCode != 200) {
                Toast.makeText(this.applicationContext, "Maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show()
            }
            else {
                var gson = Gson()
                var result = gson.fromJson(String(response.data), Array<Image>::class.java)
                var imageResult = result.toList()
                // The list is replaced, not appended, and endOfList and latestImageId are reset so
                // paging starts fresh for the new list.
                adapter?.data?.clear()
                endOfList = false
                latestImageId = null
                adapter?.data?.addAll(imageResult)
                adapter?.notifyDataSetChanged()

                // The no-result message shows only for searches; an empty unfiltered list just
                // leaves the grid empty.
                if(search_keyword!!.isNotEmpty() && imageResult.count() == 0) {
                    txt_sorry_no_result.visibility = View.VISIBLE
                }
            }
        }
    }

    fun getPreviousImageListFromServer() {

        // --- We want to get a new image list from the server.
        val data = adapter?.data?.first()
        var searching = ""
        search_keyword = sharedPreferences?.getString("search_keyword", "")
        if (search_keyword!!.isNotEmpty()) {
            // Joined with & rather than ? because the URL already opens its query with prev.
            searching = "&search=" + Uri.encode(search_keyword)
        }

        // Example: first id 42 and keyword cat give /api/image/list/?prev=42&search=cat.
        val url = WEB_ENDPOINT + "/api/image/list/?prev=" + data?.id + searching
        image_list_progress_bar.visibility = View.VISIBLE
        url.httpGet().response { request, response, result ->
            // A failed request brings no image list: the list is kept and the failure shown.
            if (response.statusCode != 200) {
                Toast.makeText(this.applicationContext, "Maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show()
                swipeRefresh.isRefreshing = false
                image_list_progress_bar.visibility = View.GONE
                return@response
            }

            var gson = Gson()
            var result = gson.fromJson(String(response.data), Array<Image>::class.java)
            var imageResult = result.toList()

            // --- We want to add the new image list to the front of the adapter
            adapter?.data?.addAll(0, imageResult)
            adapter?.notifyDataSetChanged()

            // --- stop the swipe refresh
            swipeRefresh.isRefreshing = false

            image_list_progress_bar.visibility = View.GONE
        }
    }

    fun getNextImageListFromServer() {
        // --- We want to get a new image list from the server.
        val data = adapter?.data?.last()

        // onScroll fires again and again while the user stays at the bottom; once a request was
        // sent for this last id, later calls return here until appended items change the last id.
        if (data?.id == latestImageId) {
            // --- We already load this image data. Return from this function because it will result continuous load.
            return
        }

        var searching = ""
        search_keyword = sharedPreferences?.getString("search_keyword", "")
        if (search_keyword!!.isNotEmpty()) {
            searching = "&search=" + Uri.encode(search_keyword)
        }

        // Recorded before the request goes out, so scroll callbacks arriving while it is in flight
        // are already blocked.
        latestImageId = data?.id
        // Example: last id 17 with no keyword gives /api/image/list/?next=17.
        val url = WEB_ENDPOINT + "/api/image/list/?next=" + latestImageId + searching
        image_list_progress_bar.visibility = View.VISIBLE
        url.httpGet().response { request, response, result ->
            // A failed request brings no image list: the list is kept and the failure shown.
            if (response.statusCode != 200) {
                Toast.makeText(this.applicationContext, "Maaf, terjadi kesalahan", Toast.LENGTH_SHORT).show()
                image_list_progress_bar.visibility = View.GONE
                return@response
            }
            var gson = Gson()
            var result = gson.fromJson(String(response.data), Array<Image>::class.java)
            var imageResult = result.toList()
            // An empty page sets endOfList, which the scroll listener checks before asking again.
            if (imageResult.count() == 0) {
                // --- We just have an empty list from the server. That means, your movement needs to stop right here.
                endOfList = true
			}
            else {
                // --- We want to add the new image list to the end of the adapter
                adapter?.data?.addAll(imageResult)
                adapter?.notifyDataSetChanged()
			}

            image_list_progress_bar.visibility = View.GONE
		}
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only otherwise leaves the activity.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The exit-from-search item is visible only while a keyword is active.
        menu?.findItem(R.id.action_exit_from_search)?.let {
            it.isVisible = search_keyword!!.isNotEmpty()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Leaving a search clears the keyword and reloads the unfiltered list.
            R.id.action_exit_from_search -> _gotoLatest()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_latest -> _gotoLatest()
            R.id.nav_search -> {
                // Inflated with a null parent because the dialog supplies the container.
                val searchView = LayoutInflater.from(this).inflate(R.layout.input_search_keyword_dialog, null)
                val inputDialogSearchKeyword = searchView.findViewById<EditText>(R.id.input_dialog_search_keyword)

                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setView(searchView)
                        .setTitle("Masukkan kata kunci pencarian")
                        .setCancelable(false)
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                // This local shadows the field; the field is updated when
                                // getInitialImageListFromServer rereads preferences.
                                var search_keyword = inputDialogSearchKeyword.text.toString()
                                // Empty input is ignored: nothing is stored and no reload happens.
                                if (search_keyword.isNotEmpty()) {
                                    sharedPreferences?.edit()?.let {
                                        it.putString("search_keyword", search_keyword)
                                        it.commit()
                                    }
                                    getInitialImageListFromServer()
                                }
                            }
                        })
                        .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                p0?.cancel()
                            }
                        })
                        .show()
            }
            R.id.nav_suggestion -> {
                // The market: URI opens the store app; if no activity can handle it, the web store
                // page opens instead.
                try {
                    startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)))
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    ))
                }
            }
            R.id.nav_about -> {
                startActivity(Intent(this, AboutUsActivity::class.java))
            }
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    // Shared by the drawer's latest item and the exit-from-search menu item: it clears the stored
    // keyword synchronously, then reloads.
    fun _gotoLatest() {
        sharedPreferences?.edit()?.let {
            it.remove("search_keyword")
            it.commit()
        }
        getInitialImageListFromServer()
    }
}
