package com.cyrolix.imageoptimizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrolix.imageoptimizer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Random;

/**
 * Drives MainActivity as a user would: the picker's result carries a content Uri of an image that
 * the test wrote, served by Gallery as a gallery app would serve it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity activity;
    private File pictures;
    private File results;

    @Before
    public void launch() {
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        results = new File(activity.getCacheDir(), "optimized");
    }

    @Test
    public void launchShowsTheMainScreen() {
        for (int id : new int[]{R.id.chooseBtn, R.id.optimizeBtn, R.id.saveBtn, R.id.shareBtn})
            assertTrue(activity.findViewById(id).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void choosingImagesShowsTheirDetails() throws Exception {
        click(R.id.optimizeBtn);
        assertToast(R.string.warning_choose_img);
        click(R.id.shareBtn);
        assertToast(R.string.warning_share_img);
        grantWritePermission();
        assertToast(R.string.warning_save_img);

        File first = writeImage("photo.jpg", 600, 450);
        pick(Gallery.uriOf(first));
        assertEquals("Size: " + new DecimalFormat("#,##0.#").format(first.length() / 1024.0) + " KB", text(R.id.tvSize));
        assertEquals("Dimensions: 600 x 450", text(R.id.tvDimensions));

        pick(Uri.fromFile(writeImage("second.jpg", 320, 240)));
        assertEquals("Dimensions: 320 x 240", text(R.id.tvDimensions));

        // A file that is no image shows an error and leaves the details as they were.
        ShadowToast.reset();
        File text = new File(activity.getFilesDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        pick(Uri.fromFile(text));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Dimensions: 320 x 240", text(R.id.tvDimensions));
    }

    @Test
    public void optimizingByQualityWritesASmallerJpeg() throws Exception {
        File source = writeImage("photo.jpg", 600, 450);
        pick(Gallery.uriOf(source));

        // An option checked in a cancelled dialog does not carry over to the next one.
        click(R.id.optimizeBtn);
        clickInDialog(R.id.rbCompress);
        clickInDialog(R.id.cancelBtn);
        click(R.id.optimizeBtn);
        Dialog dialog = clickInDialog(R.id.scaleImageBtn);
        assertTrue(dialog.isShowing());
        assertFalse(new File(results, "photo.jpg").exists());

        clickInDialog(R.id.rbCompress);
        this.<SeekBar>dialogView(R.id.qualitySeekbar).setProgress(40);
        assertEquals("40%", this.<TextView>dialogView(R.id.tvQualityFactorValue).getText().toString());
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
        assertFalse(dialog.isShowing());

        // The picked image lies in Pictures, and its result must not replace it.
        File result = new File(results, "photo.jpg");
        assertTrue(result.length() < source.length());
        assertSize(result, 600, 450);
        assertEquals("Dimensions: 600 x 450", text(R.id.tvDimensions));
    }

    @Test
    public void optimizingByResolutionWritesThatSize() throws Exception {
        File source = writeImage("photo.jpg", 600, 450);
        pick(Gallery.uriOf(source));

        click(R.id.optimizeBtn);
        clickInDialog(R.id.rbResolution);
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_select_size);
        this.<Spinner>dialogView(R.id.resolutionSpinner).setSelection(9);
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_select_custom_size);
        this.<EditText>dialogView(R.id.customWidth).setText("30000000000");
        this.<EditText>dialogView(R.id.customHeight).setText("200");
        ShadowToast.reset();
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_select_custom_size);
        this.<EditText>dialogView(R.id.customWidth).setText("300");
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
        assertSize(new File(results, "photo.jpg"), 300, 200);
        assertEquals("Dimensions: 300 x 200", text(R.id.tvDimensions));
        assertSize(source, 600, 450);

        optimizeWithPreset(R.id.rbResolution, R.id.resolutionSpinner, 7);
        assertSize(new File(results, "photo.jpg"), 800, 480);

        // A result that cannot be written is reported, and the loading ends.
        pick(Gallery.uriOf(writeImage("blocked.jpg", 600, 450)));
        new File(results, "blocked.jpg").mkdirs();
        ShadowToast.reset();
        optimizeWithPreset(R.id.rbResolution, R.id.resolutionSpinner, 7);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void optimizingByPercentageScalesBothSides() throws Exception {
        pick(Gallery.uriOf(writeImage("photo.jpg", 600, 450)));

        click(R.id.optimizeBtn);
        clickInDialog(R.id.rbPercentage);
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_slct_percentage);
        this.<Spinner>dialogView(R.id.percentageSpinner).setSelection(11);
        this.<EditText>dialogView(R.id.customPercentage).setText("0");
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_slct_custm_prctage);
        this.<EditText>dialogView(R.id.customPercentage).setText("30000000000");
        ShadowToast.reset();
        clickInDialog(R.id.scaleImageBtn);
        assertToast(R.string.warning_slct_custm_prctage);
        this.<EditText>dialogView(R.id.customPercentage).setText("30");
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
        assertSize(new File(results, "photo.jpg"), 180, 135);

        optimizeWithPreset(R.id.rbPercentage, R.id.percentageSpinner, 10);
        assertSize(new File(results, "photo.jpg"), 300, 225);
        assertEquals("Dimensions: 300 x 225", text(R.id.tvDimensions));

        // A percentage that leaves no pixel fails with a message, and the loading ends.
        pick(Gallery.uriOf(writeImage("tiny.jpg", 60, 40)));
        click(R.id.optimizeBtn);
        clickInDialog(R.id.rbPercentage);
        this.<Spinner>dialogView(R.id.percentageSpinner).setSelection(11);
        this.<EditText>dialogView(R.id.customPercentage).setText("1");
        ShadowToast.reset();
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void savingAsksForPermissionThenWritesTheResult() throws Exception {
        pick(Gallery.uriOf(writeImage("photo.jpg", 600, 450)));
        optimizeByQuality();
        File saved = new File(pictures, "ImageOptimizer");

        click(R.id.saveBtn);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.WRITE_PERMISSION, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(saved.exists());

        grantWritePermission();
        File[] files = saved.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Image-\\d{1,4}\\.jpg"));
        assertSize(files[0], 600, 450);
        assertToast(R.string.text_img_saved);

        // Every random name is taken: saving again keeps each earlier file.
        for (int i = 0; i < 10000; i++)
            new File(saved, "Image-" + i + ".jpg").createNewFile();
        click(R.id.saveBtn);
        assertEquals(10001, saved.listFiles().length);
        assertSize(files[0], 600, 450);
    }

    @Test
    public void sharingSendsTheResultThroughTheFileProvider() throws Exception {
        pick(Gallery.uriOf(writeImage("photo.jpg", 600, 450)));
        optimizeByQuality();

        click(R.id.shareBtn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = Uri.parse("content://com.cyrolix.imageoptimizer.fileprovider/optimized/photo.jpg");
        assertEquals(uri, send.getData());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A newly chosen image has no result yet to share.
        pick(Gallery.uriOf(writeImage("other.jpg", 320, 240)));
        click(R.id.shareBtn);
        assertToast(R.string.warning_share_img);
    }

    @Test
    public void backShowsTheSupportDialogWhileOnline() {
        activity.onBackPressed();
        clickInDialog(R.id.shareAppBtn);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.cyrolix.imageoptimizer"));

        activity.onBackPressed();
        clickInDialog(R.id.rateAppBtn);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=com.cyrolix.imageoptimizer"), rate.getData());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Dialog dialog = clickInDialog(R.id.cancelAppBtn);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        Activity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(offline.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int dialogs = ShadowDialog.getShownDialogs().size();
        offline.onBackPressed();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(offline.isFinishing());
    }

    private void optimizeByQuality() throws InterruptedException {
        click(R.id.optimizeBtn);
        clickInDialog(R.id.rbCompress);
        this.<SeekBar>dialogView(R.id.qualitySeekbar).setProgress(50);
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
    }

    private void optimizeWithPreset(int option, int spinner, int position) throws InterruptedException {
        click(R.id.optimizeBtn);
        clickInDialog(option);
        this.<Spinner>dialogView(spinner).setSelection(position);
        clickInDialog(R.id.scaleImageBtn);
        awaitWork();
    }

    private void grantWritePermission() {
        click(R.id.saveBtn);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.WRITE_PERMISSION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void pick(Uri uri) throws InterruptedException {
        click(R.id.chooseBtn);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        awaitWork();
    }

    /** Waits until the presenter's worker thread has handed its result to the screen. */
    private void awaitWork() throws InterruptedException {
        View progress = activity.findViewById(R.id.progressBar);
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (progress.getVisibility() == View.GONE)
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("the work did not end");
    }

    private File writeImage(String name, int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(pictures, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static void assertSize(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(width + " x " + height, bitmap.getWidth() + " x " + bitmap.getHeight());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private <T extends View> T dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** A gallery app: serves the test's images as content://test.gallery/images/N, named by DISPLAY_NAME. */
    public static class Gallery extends ContentProvider {
        private static File image;

        static Uri uriOf(File file) {
            image = file;
            return Uri.parse("content://test.gallery/images/" + new Random().nextInt(1000));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{image.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
