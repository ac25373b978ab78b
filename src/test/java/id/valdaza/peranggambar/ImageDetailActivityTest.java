/*
 * Drives the image detail screen's save and share menu items against the local image server.
 * open() launches the activity for image 5, whose file is kucing.png, and can grant storage
 * permissions first. saved() names the file a saved copy should land in, and assertSaved()
 * compares that file byte for byte with the server's media file. Tests click menu items through
 * Robolectric's shadows and wait on toasts or started activities, because results arrive only as
 * the looper runs.
 */
package id.valdaza.peranggambar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ImageDetailActivityTest extends ServerTest {
    static File saved() {
        // The expected file name carries the id extra, 5, rather than the image's own name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Perang Gambar/peranggambar_5.jpg");
    }

    static ImageDetailActivity open(boolean storageAllowed) {
        if (storageAllowed) {
            // Without this grant, clicking save or share first asks for the permissions, which
            // refusedStoragePermissionGivesItsToast relies on.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
                .putExtra("id", 5).putExtra("image", "kucing.png").putExtra("thumbnail", "kucing_kecil.png");
        return Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
    }

    static void assertSaved() throws Exception {
        // The saved copy must equal the server's kucing.png byte for byte, even though it is
        // stored under a .jpg name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/media/kucing.png")), Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void saveDownloadsTheImageOnceThenSaysItIsSaved() throws Exception {
        ImageDetailActivity activity = open(true);
        shadowOf(activity).clickMenuItem(R.id.menu_image_detail_save);
        await(() -> "Gambar berhasil disimpan".equals(ShadowToast.getTextOfLatestToast()));
        assertSaved();
        // The second click is checked without waiting, so its toast must appear straight away.
        shadowOf(activity).clickMenuItem(R.id.menu_image_detail_save);
        assertEquals("Gambar sudah pernah disimpan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheDownloadedImage() throws Exception {
        ImageDetailActivity activity = open(true);
        shadowOf(activity).clickMenuItem(R.id.menu_image_detail_share);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(saved()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertSaved();
    }

    @Test
    public void aFailedDownloadIsNeitherKeptNorShared() {
        ImageDetailActivity activity = open(true);
        // Changing the extra after launch points the download at a file the server answers with
        // 404. The test therefore relies on the activity reading this extra at click time.
        activity.getIntent().putExtra("image", "hilang.png");
        for (int item : new int[] {R.id.menu_image_detail_save, R.id.menu_image_detail_share}) {
            // Clearing toasts makes the wait below see this item's own toast, not the one left by
            // the previous item.
            ShadowToast.reset();
            shadowOf(activity).clickMenuItem(item);
            await(() -> "Maaf, terjadi kesalahan".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(saved().exists());
        }
        // Share must start nothing once its download has failed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedStoragePermissionGivesItsToast() {
        ImageDetailActivity activity = open(false);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(activity).clickMenuItem(R.id.menu_image_detail_save);
        // No user answers the permission dialog here, so the denial is fed back by hand, using the
        // request code Robolectric recorded.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, refused);
        assertEquals("Harap ijinkan aplikasi ini agar bisa melakukan penyimpanan", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_image_detail_share);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, refused);
        assertEquals("Harap ijinkan aplikasi ini agar bisa share gambar", ShadowToast.getTextOfLatestToast());
    }
}
