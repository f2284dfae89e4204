/*
 * Runs the image optimizer screen: it loads a picked image, shows its size and dimensions, and
 * lets the user shrink it by JPEG quality, by a fixed or custom resolution, or by a percentage. A
 * dialog's radio group, through OptionCheckedListener, sets mode. The optimize button then calls
 * startOptimize, which checks the input and hands the work to runInBackground. The background
 * paths set originalFile and optimizedFile and report back through the view's showImageDetails or
 * showMessage. An image must be loaded through onImageSelected before the dialog opens, and
 * saveImage and shareImage need the output of a finished optimize run.
 */
package com.cyrolix.imageoptimizer.optimize;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.cyrolix.imageoptimizer.R;
import com.cyrolix.imageoptimizer.ui.MainActivity;
import com.cyrolix.imageoptimizer.ui.OptimizerView;
import com.cyrolix.imageoptimizer.utilities.PreferenceStore;
import com.cyrolix.imageoptimizer.utilities.UriFileResolver;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the optimizer screen. The view is cast to Activity throughout, so it must be an Activity.
 * The resize and quality paths run on fresh single-thread executors, which end once their work is
 * done, and they write originalFile and optimizedFile from those background threads.
 */
public class ImageOptimizePresenter implements OptimizeContract {

    /**
     * The same object is the view, the Context and the Activity; every cast in this class depends
     * on that.
     */
    OptimizerView view;
    /**
     * Holds the write-permission flag that setWritePermissionGranted stores and
     * checkWritePermission reads.
     */
    PreferenceStore prefs;

   /**
    * Set by loadImageFromIntent on a background thread and read by every optimize path; null until
    * an image loads or after clearFiles.
    */
   private File originalFile;
   /**
    * The latest optimize result. saveImage and shareImage read it. It is null after clearFiles or
    * after a failed resized write.
    */
   private File optimizedFile;
   // -1 = no option chosen, 0 = quality, 1 = resolution, 2 = percentage
   private int mode = -1;

    /**
     * Spinner labels whose positions must match the tables in startOptimize: position 0 is a
     * prompt and position 9 is the custom size.
     */
    List<String> resolutions;
    /**
     * Position 0 is a prompt, 1 to 10 map to 95% down to 50%, and 11 is the custom percentage.
     */
    List<String> percentages;

    public ImageOptimizePresenter(OptimizerView view, List<String> resolutions, List<String> percentages) {
        this.view = view;
        // PreferenceStore takes the view cast to Context, so a view that is not a Context fails
        // here at construction.
        prefs = new PreferenceStore((Context) view);
        this.resolutions = resolutions;
        this.percentages = percentages;
    }

    @Override
    public void setWritePermissionGranted(boolean isGranted){
        // checkWritePermission reads this flag and trusts it, so the caller must store the real
        // grant result.
        prefs.putBoolean("isWritePermissionGranted", isGranted);
    }

    @Override
    public void clearFiles() {
        // After this, save, share and optimize each show their "choose or optimize first"
        // warnings.
        originalFile = null;
        optimizedFile = null;
    }

    /**
     * Decodes optimizedFile and encodes it again as JPEG at quality 90 into
     * Pictures/ImageOptimizer, so the saved copy is compressed once more and is not a byte copy.
     * Example: if n is 42 and Image-42.jpg exists, the loop tries Image-43.jpg.
     */
    @Override
    public void saveImage() {
        if (optimizedFile==null)
            view.showMessage(((Activity)view).getString(R.string.warning_save_img));
        else
        {
            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File myDir = new File(root + "/ImageOptimizer");
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws and the catch reports it.
            myDir.mkdirs();
            Random generator = new Random();
            // The file name carries a random number from 0 to 9999. A name that is taken moves on
            // to the next free number, so no earlier saved image is replaced.
            int n = generator.nextInt(10000);
            String fname = "Image-"+ n +".jpg";
            File file = new File (myDir, fname);
            while (file.exists ()) file = new File (myDir, "Image-"+ ++n +".jpg");
            // Try-with-resources closes the stream whether the write succeeds or throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap bitmap = BitmapFactory.decodeFile(optimizedFile.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                view.showMessage(((Activity) view).getString(R.string.text_img_saved));

            } catch (Exception e) {
                e.printStackTrace();
                view.showMessage(e.getLocalizedMessage());
                return;
            }

            // Scanning runs only after a successful write.
            MediaScannerConnection.scanFile(  ((Activity) view),
                    new String[] { file.toString() }, null,
                    (path, uri) -> {});
        }
    }

    /**
     * Offers a plain-text store link through a chooser. Failures are only printed, so the user
     * sees nothing.
     */
    @Override
    public void shareApp() {
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, ((Activity) view).getString(R.string.action_share_title));
            String appLink = "https://play.google.com/store/apps/details?id=com.cyrolix.imageoptimizer";
            sendIntent.putExtra(Intent.EXTRA_TEXT,  appLink);
            ((Activity) view).startActivity(Intent.createChooser(sendIntent, ((Activity) view).getString(R.string.action_share)));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isNetworkConnected() {
        boolean result = false;
        // Returns false when the connectivity service is missing or no network is active.
        ConnectivityManager cm = (ConnectivityManager) ((Activity) view).getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null)
                result = ni.isConnected();
        }
        return result;
    }

    /**
     * Shares optimizedFile through a content URI. FileProvider needs this authority to match a
     * provider in the manifest whose paths cover the cache folder "optimized", or getUriForFile
     * throws.
     */
    @Override
    public void shareImage() {
        if (optimizedFile==null)
        {
            view.showMessage(((Activity) view).getString(R.string.warning_share_img));
            return;
        }

        Uri contentUri = FileProvider.getUriForFile((Activity) view, "com.cyrolix.imageoptimizer.fileprovider", optimizedFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            // The MIME type comes from the content resolver for the URI, so receiving apps get a
            // concrete type.
            shareIntent.setDataAndType(contentUri, ((Activity) view).getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            ((Activity) view).startActivity(Intent.createChooser(shareIntent, ((Activity) view).getString(R.string.action_share)));
        }
    }

    /**
     * Builds the support dialog with three buttons. Each button cancels the dialog, and only
     * Cancel also tells the view through onSupportDialogCancelled.
     */
    @Override
    public void showSupportDialog() {

        View dialogView = LayoutInflater.from((Activity)view).inflate(R.layout.dialog_support, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((Activity) view);
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();

        Button cancelBtn = dialogView.findViewById(R.id.cancelAppBtn);
        Button shareBtn = dialogView.findViewById(R.id.shareAppBtn);
        Button rateBtn = dialogView.findViewById(R.id.rateAppBtn);

        // Inside these lambdas the parameter named view is the clicked button, not the presenter's
        // view field.
        cancelBtn.setOnClickListener(view -> closeSupportDialog(alertDialog, view));

        shareBtn.setOnClickListener(view -> shareAppFromDialog(alertDialog, view));

        rateBtn.setOnClickListener(view -> rateAppFromDialog(alertDialog, view));

        alertDialog.show();

    }

    /**
     * Opens the store page through a market URI. If no app handles it, ActivityNotFoundException
     * falls back to a web URL. The fallback startActivity is not guarded.
     */
    @Override
    public void rateApp() {
        final Uri uri = Uri.parse("market://details?id="+((Activity) view).getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in its own task and keep it out of this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            ((Activity) view).startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ((Activity) view).startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+((Activity) view).getPackageName())));

        }
    }

    /**
     * Closing the dialog comes first, then the view is told it was dismissed without an action.
     */
    private void closeSupportDialog(AlertDialog alertDialog, View button) {
        alertDialog.cancel();
        view.onSupportDialogCancelled();
    }
    private void shareAppFromDialog(AlertDialog alertDialog, View button) {
        // The action starts before the dialog closes; the dialog is cancelled either way.
        shareApp();
        alertDialog.cancel();
    }
    private void rateAppFromDialog(AlertDialog alertDialog, View button) {
        rateApp();
        alertDialog.cancel();
    }


    /**
     * Shows the loading indicator on the calling thread, then resolves and decodes the picked
     * image off it. On success the view gets showImageDetails; only the failure path calls
     * hideLoading.
     */
    @Override
    public void onImageSelected(Intent data) {
        view.showLoading();
        runInBackground(() -> loadImageFromIntent(data));
    }

    /**
     * Runs work on a fresh single-thread executor that shuts down once the work is done. A runtime
     * failure in the work, such as an image that does not decode or a size of 0, is shown and ends
     * the loading indicator.
     */
    private void runInBackground(Runnable work) {
        // Each call gets its own thread, so two jobs started close together can run at the same
        // time and both write originalFile or optimizedFile.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                // showMessage and hideLoading are called on the executor thread, not on the UI
                // thread.
                view.showMessage(e.getLocalizedMessage());
                view.hideLoading();
            }
        });
        // shutdown lets the task already submitted finish, then the thread ends; it does not
        // cancel the work.
        executor.shutdown();
    }

    @Override
    public boolean checkWritePermission() {

        // This relies on the stored flag rather than a live permission check. While the flag is
        // false, a request is sent with MainActivity's WRITE_PERMISSION code and false is returned.
        if (!prefs.getBoolean("isWritePermissionGranted")) {
            ActivityCompat.requestPermissions(((Activity) view), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.WRITE_PERMISSION);
            return false;
        }
        return true;

    }


    /**
     * The dialog opens only once an image has loaded; otherwise the user is asked to choose one.
     */
    @Override
    public void optimizeSelectedImage() {
        if (originalFile==null)
            view.showMessage(((Activity) view).getString(R.string.warning_choose_img));
        else {
            showOptimizeDialog();
        }
    }

    /**
     * Public entry that OptionCheckedListener calls when the checked radio button changes.
     */
    public void onOptionChanged(Spinner resolutionSpinner, Spinner percentageSpinner,
                                LinearLayout customPercentageLayout, LinearLayout customSizeLayout,
                                LinearLayout qualityFactorLayout, RadioGroup radioGroup, int i) {
        // The two custom layouts go in updateOptionVisibility's parameter order, which differs
        // from this method's.
        updateOptionVisibility(resolutionSpinner, percentageSpinner,
                customSizeLayout, customPercentageLayout,  qualityFactorLayout, radioGroup, i);
    }

    /**
     * Sets mode from the checked button id and shows only the controls for that option. An id that
     * matches none of the three keeps the previous mode and changes no spinner visibility.
     */
    private void updateOptionVisibility(Spinner resolutionSpinner, Spinner percentageSpinner,
                                        LinearLayout customSizeLayout, LinearLayout customPercentageLayout,
                                        LinearLayout qualityFactorLayout, RadioGroup radioGroup, int i) {


        // Both spinners return to the prompt entry, so a choice made under another option must be
        // picked again, and the custom layouts start hidden.
        resolutionSpinner.setSelection(0);
        percentageSpinner.setSelection(0);

        customSizeLayout.setVisibility(View.GONE);
        customPercentageLayout.setVisibility(View.GONE);
        qualityFactorLayout.setVisibility(View.GONE);

        if (i== R.id.rbCompress) {
            mode = 0;
            resolutionSpinner.setVisibility(View.GONE);
            percentageSpinner.setVisibility(View.GONE);
            qualityFactorLayout.setVisibility(View.VISIBLE);
        }
        else if (i== R.id.rbResolution){
            mode = 1;
            qualityFactorLayout.setVisibility(View.GONE);
            resolutionSpinner.setVisibility(View.VISIBLE);
            percentageSpinner.setVisibility(View.GONE);

        }
        else if (i== R.id.rbPercentage){
            mode = 2;
            qualityFactorLayout.setVisibility(View.GONE);
            resolutionSpinner.setVisibility(View.GONE);
            percentageSpinner.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks the input for the current mode and starts the matching background job. Every failed
     * check returns before the dialog is cancelled, so the user can correct it. With mode -1, when
     * no option is checked, nothing happens and no message is shown.
     */
    private void startOptimize(SeekBar seekBar, AlertDialog alertDialog, Spinner resolutionSpinner, EditText customWidth, EditText customHeight, Spinner percentageSpinner, EditText customPercentage, View button) {
        int width, height;
        switch (mode){
            case 0:

                this.view.showLoading();
                // The seek bar's progress is used directly as the JPEG quality, so its range comes
                // from the layout's maximum.
                int quality = seekBar.getProgress();
                runInBackground(() -> optimizeByQuality(quality));
                break;
            case 1:

                int position = resolutionSpinner.getSelectedItemPosition();

                // Position 0 is the prompt entry, so it is treated as no selection.
                if (position==0)
                {
                    this.view.showMessage(((Activity)this.view).getString(R.string.warning_select_size));
                    return;
                }

                // last entry of the resolution list is the custom size
                if (position==9)
                {
                    String widthStr = customWidth.getText().toString().trim();
                    String heightStr = customHeight.getText().toString().trim();
                    // An empty field, or a number too long for an int, counts as 0 and is then
                    // rejected.
                    width = widthStr.isEmpty()?0:parseCustomValue(widthStr);
                    // A negative number such as "-5" parses and passes the zero check, then fails
                    // in createScaledBitmap; runInBackground shows that failure.
                    height = heightStr.isEmpty()?0:parseCustomValue(heightStr);

                    Log.d("custom_size", "W x H = "+width+" x "+height);
                    if (height==0 || width==0) {
                        this.view.showMessage(((Activity)this.view).getString(R.string.warning_select_custom_size));
                        return;
                    }

                    final int finalWidth = width;
                    final int finalHeight = height;
                    this.view.showLoading();
                    runInBackground(() -> saveCustomSize(finalWidth, finalHeight));
                }
                else
                {

                    switch (position)
                    {
                        // Each preset is an exact target size, not a bound. Example: position 6
                        // scales any image to 1024 x 768 whatever its aspect ratio.
                        case 1: width = 4000; height = 3000; break;
                        case 2: width = 3264; height = 2448; break;
                        case 3: width = 2592; height = 1944; break;
                        case 4: width = 2048; height = 1536; break;
                        case 5: width = 1600; height = 1200; break;
                        case 6: width = 1024; height = 768;  break;
                        case 7: width = 800; height = 480; break;
                        case 8: width = 480; height = 320;    break;
                        default:
                            // A position beyond the table gives 0 x 0, which createScaledBitmap
                            // rejects; runInBackground shows the failure.
                            width = 0; height = 0;
                    }
                    final int finalWidth = width;
                    final int finalHeight = height;
                    this.view.showLoading();
                    runInBackground(() -> saveResolution(finalWidth, finalHeight));
                }

                break;
            case 2:

                // position is reused from the resolution branch and holds the percentage spinner's
                // index here.
                position = percentageSpinner.getSelectedItemPosition();

                if (position==0)
                {
                    this.view.showMessage(((Activity)this.view).getString(R.string.warning_slct_percentage));
                    return;
                }

                // last entry of the percentage list is the custom percentage
                if (position==11)
                {
                    String prctStr = customPercentage.getText().toString().trim();
                    final int finalValue =  prctStr.isEmpty()?0:parseCustomValue(prctStr);

                    // Only zero, which a number too long for an int also gives, is rejected.
                    // Values above 100 enlarge the image.
                    if (finalValue==0)
                    {
                        this.view.showMessage(((Activity)this.view).getString(R.string.warning_slct_custm_prctage));
                        return;
                    }
                    this.view.showLoading();
                    runInBackground(() -> saveCustomPercentage(finalValue));
                }
                else
                {
                    // It stays 0 for a position outside 1 to 10, which scales the image to 0 x 0
                    // and fails in the background.
                    int value = 0;
                    switch (position)
                    {
                        // Example: position 3 gives 85, so a 2000 x 1000 image becomes 1700 x 850.
                        case 1: value = 95; break;
                        case 2: value = 90; break;
                        case 3: value = 85; break;
                        case 4: value = 80; break;
                        case 5: value = 75; break;
                        case 6: value = 70; break;
                        case 7: value = 65; break;
                        case 8: value = 60; break;
                        case 9: value = 55; break;
                        case 10: value = 50; break;
                    }
                    final int finalValue = value;
                    this.view.showLoading();
                    runInBackground(() -> savePresetPercentage(finalValue));
                }
                break;
            default:
                return;
        }
        // Reached only after a job has started, so the dialog closes only on valid input.
        alertDialog.cancel();
    }

    /**
     * Returns 0 for text that is not an int, such as "12a" or a value past Integer.MAX_VALUE.
     * Callers reject 0, and a negative value passes through.
     */
    private static int parseCustomValue(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm. Example: 1536 gives 1.06, truncated
     * to 1, so 1536 / 1024 formats as "1.5 KB"; 1023 gives 0 and formats as "1,023 B".
     */
    private String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * This and the four wrappers below only forward; each dialog choice gets its own entry point
     * into the shared code.
     */
    private void optimizeByQuality(final int quality){

        optimizeImage(quality);
    }

    private void saveCustomSize(int width, int height){
        saveScaledImage(width, height);
    }

    private void saveResolution(int width, int height) {
        saveScaledImage(width, height);
    }

    private void saveCustomPercentage(int value){
        saveImageByPercentage(value);
    }

    private void savePresetPercentage(int value){
        saveImageByPercentage(value);
    }

    /**
     * Decodes the full original only to read its size; saveScaledImage then decodes it a second
     * time. The result is truncated: 75% of 1333 is 999.75, which becomes 999. A size that
     * truncates to 0 fails in createScaledBitmap.
     */
    private void saveImageByPercentage(int value) {
        Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // Example: value 50 on a 4000 x 3000 image gives 2000 x 1500.
        int newWidth = (int) ((value/100.0f)*originalWidth);
        int newHeight = (int) ((value/100.0f)* originalHeight);

        saveScaledImage(newWidth, newHeight);

    }

    /**
     * Scales with filtering and encodes as JPEG at quality 100 into memory before any file work.
     * The output keeps the original's name and extension even when the source was not a JPEG.
     */
    private void saveScaledImage(final int newWidth, final int newHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The output takes the original file's name in the app's cache folder "optimized", apart
        // from the picked image, so each run replaces only the previous result for that image.
        optimizedFile = new File(getOptimizedDir(), originalFile.getName());


        try {
            optimizedFile.getParentFile().mkdirs();
            // createNewFile returns false when the file exists; the FileOutputStream after it
            // truncates the file anyway, so the old result is overwritten.
            optimizedFile.createNewFile();
            FileOutputStream fo = new FileOutputStream(optimizedFile);
            fo.write(bytes.toByteArray());
            fo.close();
            // Details are shown only after a successful write. On IOException the result is
            // dropped, the error is shown and the loading indicator ends.
            showOptimizedInfo();

        } catch (IOException e) {
            e.printStackTrace();
            optimizedFile = null;
            view.showMessage(e.getLocalizedMessage());
            view.hideLoading();
        }
    }

    /**
     * The cache folder that both the resize and quality paths write into, and that the
     * FileProvider shares.
     */
    private File getOptimizedDir() {
        return new File(((Activity) view).getCacheDir(), "optimized");
    }

    /**
     * Decodes the written file again so the details show the real stored size and dimensions, not
     * the requested ones. It runs on the background thread.
     */
    private void showOptimizedInfo() {
        Bitmap optimizedBitmap = BitmapFactory.decodeFile(optimizedFile.getAbsolutePath());
        String sizeDetail = String.format(((Activity)view).getString(R.string.text_size)+": %s", formatFileSize(optimizedFile.length()));
        String dimensionDetail = ((Activity)view).getString(R.string.text_dimenstions)+optimizedBitmap.getWidth() + " x " +optimizedBitmap.getHeight();
        view.showImageDetails(sizeDetail, dimensionDetail, optimizedFile.getAbsolutePath());
    }

    /**
     * Builds a fresh dialog with new adapters and listeners each time, so no widget state carries
     * over between openings.
     */
    private void showOptimizeDialog() {

        // Each dialog starts with no option checked, so no option of an earlier dialog applies.
        mode = -1;

        ArrayAdapter<String> resAdapter = new ArrayAdapter<>((Activity) view, R.layout.item_spinner, resolutions);

        ArrayAdapter<String> prctgAdapter = new ArrayAdapter<>((Activity) view, R.layout.item_spinner, percentages);

        resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prctgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        View dialogView = LayoutInflater.from((Activity)view).inflate(R.layout.dialog_optimize, null);
        Spinner resolutionSpinner = dialogView.findViewById(R.id.resolutionSpinner);
        resolutionSpinner.setAdapter(resAdapter);

        Spinner percentageSpinner = dialogView.findViewById(R.id.percentageSpinner);
        percentageSpinner.setAdapter(prctgAdapter);

        TextView qualityText = dialogView.findViewById(R.id.tvQualityFactorValue);

        SeekBar seekBar = dialogView.findViewById(R.id.qualitySeekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label mirrors the quality value that startOptimize reads from the bar.
                qualityText.setText(progress+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((Activity) view);
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        Button cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        // Cancelling leaves mode at its last value; the next dialog resets it as it opens.
        cancelBtn.setOnClickListener(view -> alertDialog.cancel());

        LinearLayout customSizeLayout = dialogView.findViewById(R.id.llCustomSize);
        LinearLayout customPercentageLayout = dialogView.findViewById(R.id.llCustomPercentage);
        LinearLayout qualityFactorLayout = dialogView.findViewById(R.id.llQualityFactor);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radioGroup);

        // The listener holds this dialog's spinners and layouts, so onOptionChanged always acts on
        // the open dialog.
        final OptionCheckedListener checkedListener =
                new OptionCheckedListener(this, resolutionSpinner, percentageSpinner,
                        customPercentageLayout, customSizeLayout, qualityFactorLayout);

        radioGroup.setOnCheckedChangeListener(checkedListener);

        final EditText customPercentage = dialogView.findViewById(R.id.customPercentage);
        final EditText customWidth = dialogView.findViewById(R.id.customWidth);
        final EditText customHeight = dialogView.findViewById(R.id.customHeight);

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 9 is the custom size entry; it must match the check in startOptimize.
                if (i==9)
                    customSizeLayout.setVisibility(View.VISIBLE);
                else
                    customSizeLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        percentageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 11 is the custom percentage entry; it must match the check in
                // startOptimize.
                if (i==11)
                    customPercentageLayout.setVisibility(View.VISIBLE);
                else
                    customPercentageLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        Button optimizeBtn = dialogView.findViewById(R.id.scaleImageBtn);
        // The dialog closes only when startOptimize accepts the input and starts a job.
        optimizeBtn.setOnClickListener(view -> startOptimize(seekBar, alertDialog, resolutionSpinner, customWidth, customHeight, percentageSpinner, customPercentage, view));

        alertDialog.show();

    }

    /**
     * Compresses originalFile at the given quality with Compressor into the cache folder. It
     * checks originalFile itself because it is public. Success returns early, so hideLoading runs
     * only on the failure paths. Only IOException is caught here; runtime failures reach
     * runInBackground.
     */
    public void optimizeImage(int quality) {

        if (originalFile==null)
            view.showMessage(((Activity)this.view).getString(R.string.warning_choose_img));
        else
        {
            try {
                Compressor image = new Compressor((Activity) view);

                image.setQuality(quality);
                // Results go to the app's cache, as resized ones do, so the picked image is kept.
                String savingPath = getOptimizedDir().getAbsolutePath();
                image.setDestinationDirectoryPath(savingPath);

                // optimizedFile is set only when compressToFile returns, so a failed run keeps the
                // previous result.
                optimizedFile = image.compressToFile(originalFile);

                showOptimizedInfo();

                return;

            } catch (IOException e) {
                e.printStackTrace();
                view.showMessage(e.getMessage());
            }
        }
        view.hideLoading();
    }



    /**
     * Resolves the picked URI to a file, decodes it to read its dimensions, and passes the URI
     * string, not the file path, to the view as the image source. originalFile is set before
     * decoding, so a later failure leaves it pointing at the new file. Any exception, including a
     * null intent or URI, is shown.
     */
    private void loadImageFromIntent(Intent data) {
        try {

            originalFile = UriFileResolver.getFile(((Activity) view), data.getData());
            // A bitmap that does not decode makes the getWidth call below throw; the catch then
            // shows the error.
            Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
            String sizeDetail = String.format(((Activity) view).getString(R.string.text_size)+": %s", formatFileSize(originalFile.length()));
            String dimensionDetail = ((Activity) view).getString(R.string.text_dimenstions)+bitmap.getWidth() + " x " + bitmap.getHeight();
            view.showImageDetails(sizeDetail, dimensionDetail, data.getData().toString());

        }
        catch (Exception e)
        {
            e.printStackTrace();
            view.showMessage(e.getLocalizedMessage());
            view.hideLoading();
        }
    }
}
