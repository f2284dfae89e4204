package com.cyrolix.imageoptimizer.optimize;

import android.content.Intent;

/**
 * What the optimizer screen asks of its presenter.
 */
public interface OptimizeContract {

    void setWritePermissionGranted(boolean isGranted);

    void clearFiles();

    void saveImage();

    void shareApp();

    boolean isNetworkConnected();

    void shareImage();

    void showSupportDialog();

    void rateApp();

    void onImageSelected(Intent data);

    boolean checkWritePermission();

    void optimizeSelectedImage();
}
