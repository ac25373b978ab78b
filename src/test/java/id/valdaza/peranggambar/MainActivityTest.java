/*
 * Exercises the main screen's grid, paging, refresh, search, drawer and navigation against the
 * local image server. The server returns pages of twelve, newest first, and the tests treat its
 * catalogue as sixteen images, newest id 16 and oldest id 1. Each test starts from launch(), which
 * builds the activity and waits for the first page. data is the adapter's own list, so tests read
 * it and even edit it directly. Helpers stand in for user actions such as scrolling, picking
 * drawer items, searching through the dialog and pulling to refresh.
 */
package id.valdaza.peranggambar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.google.android.gms.ads.AdView;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import id.valdaza.peranggambar.data.Image;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets shows() read real pixel values from the loaded bitmaps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ServerTest {
    MainActivity activity;
    List<Image> data;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        data = activity.getAdapter().getData();
        // Twelve is one full server page.
        await(() -> data.size() == 12);
    }

    static boolean shows(ImageView view, int color) {
        // Samples only pixel (5, 5), so the expected color must cover that point of the served
        // image.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5) == color;
    }

    /**
     * Selecting the last item brings the end of the list into view, which the paging tests expect
     * to load the next page.
     */
    void scrollToEnd() {
        ((GridView) activity.findViewById(R.id.gridView)).setSelection(data.size() - 1);
    }

    void drawerItem(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    void search(String keyword) {
        drawerItem(R.id.nav_search);
        // Relies on the search drawer item opening an AlertDialog, found here as the latest
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_search_keyword)).setText(keyword);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    void assertSearching(String keyword, String title, boolean exitItemShown) {
        // A null keyword means no search is stored, and the preferences name and key must match
        // the ones the activity writes.
        assertEquals(keyword, activity.getSharedPreferences("id.valdaza.peranggambar", Context.MODE_PRIVATE).getString("search_keyword", null));
        assertEquals(title, activity.getSupportActionBar().getTitle());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(exitItemShown, toolbar.getMenu().findItem(R.id.action_exit_from_search).isVisible());
    }

    @Test
    public void launchShowsLatestImagesWithThumbnailsAndAnAd() {
        assertSearching(null, "Gambar Terbaru", false);
        assertEquals(16, data.get(0).getId());
        GridView grid = activity.findViewById(R.id.gridView);
        // Cell 0 holds id 16, and its drawable must be a bitmap whose sampled pixel has the
        // expected color.
        await(() -> grid.getChildCount() > 0 && shows((ImageView) grid.getChildAt(0), 0xFF4CAF50));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void scrollingToTheEndAppendsOlderImagesUntilAnEmptyPage() {
        scrollToEnd();
        // The second page holds the four images left, ending with id 1.
        await(() -> data.size() == 16);
        assertEquals(1, data.get(15).getId());
        scrollToEnd();
        // A third request returns an empty page, which must set the end flag without adding any
        // items.
        await(activity::getEndOfList);
        assertEquals(16, data.size());
    }

    /** What SwipeRefreshLayout does when a swipe down ends: show the spinner, call the listener. */
    SwipeRefreshLayout pullDown() throws Exception {
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        // Reads the listener the activity registered from the private field mListener, so a change
        // to that field name breaks this helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        return swipeRefresh;
    }

    @Test
    public void swipingDownPutsNewerImagesInFrontOrOnlyStopsTheSpinnerWhenEmpty() throws Exception {
        // Dropping the two newest images leaves ten, so the refresh must put exactly the two newer
        // ones back in front to reach twelve again.
        data.subList(0, 2).clear();
        SwipeRefreshLayout swipeRefresh = pullDown();
        await(() -> data.size() == 12 && !swipeRefresh.isRefreshing());
        assertEquals(16, data.get(0).getId());

        data.clear();
        // This is checked without waiting, so with an empty list the listener must stop the
        // spinner straight away.
        assertFalse(pullDown().isRefreshing());
    }

    @Test
    public void searchShowsMatchesUnderItsTitleWithTheExitItem() {
        search("Kucing");
        // Seven images match, and case does not matter, since the server lower-cases both the tags
        // and the keyword.
        await(() -> data.size() == 7);
        assertSearching("Kucing", "Cari: Kucing", true);
        assertTrue(data.stream().allMatch(image -> image.getTags().contains("kucing")));
    }

    @Test
    public void exitingSearchReturnsTheLatestImages() {
        search("anjing");
        await(() -> data.size() == 7);
        shadowOf(activity).clickMenuItem(R.id.action_exit_from_search);
        await(() -> data.size() == 12);
        assertSearching(null, "Gambar Terbaru", false);
    }

    @Test
    public void emptySearchChangesNothingAndNoMatchSaysSorry() {
        // An empty keyword must leave the stored keyword and the title untouched.
        search("");
        assertSearching(null, "Gambar Terbaru", false);
        search("gajah");
        // No image matches this keyword, so the grid empties and the sorry text appears.
        await(() -> activity.findViewById(R.id.txt_sorry_no_result).getVisibility() == View.VISIBLE);
        assertEquals(0, data.size());
    }

    @Test
    public void aNewListKeepsPagingAfterTheLastOnePagedOrRanOut() {
        scrollToEnd();
        await(() -> data.size() == 16);
        ((GridView) activity.findViewById(R.id.gridView)).setSelection(0);
        // Reloading the latest images after paging must reset paging, so that the new list can
        // page again.
        drawerItem(R.id.nav_latest);
        await(() -> data.size() == 12);
        scrollToEnd();
        await(() -> data.size() == 16);
        scrollToEnd();
        // The end is reached again here, and the search below must still page past its first
        // twelve results.
        await(activity::getEndOfList);
        search("hewan");
        await(() -> data.get(0).getId() == 14);
        scrollToEnd();
        // Fourteen matches means twelve on the first page and two on the second.
        await(() -> data.size() == 14);
    }

    @Test
    public void noServerGivesToastsKeepsTheListAndStopsTheSpinner() throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
        // so every request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            useProxyPort(closed.getLocalPort());
        }
        try {
            drawerItem(R.id.nav_latest);
            await(() -> "Maaf, terjadi kesalahan".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            scrollToEnd();
            await(() -> "Maaf, terjadi kesalahan".equals(ShadowToast.getTextOfLatestToast()));
            SwipeRefreshLayout swipeRefresh = pullDown();
            await(() -> !swipeRefresh.isRefreshing());
            // The twelve images loaded before the failures stay in the list.
            assertEquals(12, data.size());
        } finally {
            // Restores the proxy, so later tests in this class reach the server again.
            useProxyPort(server.getAddress().getPort());
        }
    }

    @Test
    public void tappingAnImageOpensItsDetail() {
        GridView grid = activity.findViewById(R.id.gridView);
        // Position 3 is the fourth newest image, id 13, whose record supplies the extras checked
        // below.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(13, intent.getIntExtra("id", 0));
        assertEquals("kucing.png", intent.getStringExtra("image"));
        assertEquals("kucing_kecil.png", intent.getStringExtra("thumbnail"));
        assertEquals("2026-12-13T08:00:00Z", intent.getStringExtra("created"));
        assertEquals("kucing, hewan", intent.getStringExtra("tags"));

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        await(() -> shows(detail.findViewById(R.id.img_image_detail_image), 0xFFFF9800));
        // The detail activity stores the id it shows in the same shared preferences file.
        assertEquals(13, detail.getSharedPreferences("id.valdaza.peranggambar", Context.MODE_PRIVATE).getInt("id", 0));
        assertTrue(detail.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void suggestionOpensTheStoreOrElseItsWebPage() {
        // With activity checks on, an intent that no activity resolves fails to start, so each
        // pass decides which targets exist.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The first pass registers only the web page. The second also registers the store link,
        // which must then be the one started.
        for (String uri : new String[] {"https://play.google.com/store/apps/details?id=", "market://details?id="}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri + "id.valdaza.peranggambar"));
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = handler.activityInfo.name = uri;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, handler);
            drawerItem(R.id.nav_suggestion);
            assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
        }
    }

    @Test
    public void aboutShowsItsPageAndUpReturns() throws Exception {
        drawerItem(R.id.nav_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertEquals("Tentang Aplikasi Ini", about.getSupportActionBar().getTitle());
        WebView webView = about.findViewById(R.id.webView);
        assertEquals("file:///android_asset/about_us.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if about_us.html is not packaged.
        about.getAssets().open("about_us.html").close();
        // The home (up) item must finish the about screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void drawerToggleOpensAndBackClosesItThenLeaves() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The drawer toggle is the toolbar's ImageButton child, and clicking it starts opening
            // the drawer.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides as the screen is drawn, so each wait draws it as the display would.
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        BooleanSupplier drawnOpen = () -> {
            screen.draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.START);
        };
        await(drawnOpen);
        // The first back press must close the open drawer rather than leave the screen.
        activity.onBackPressed();
        await(() -> !drawnOpen.getAsBoolean());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
