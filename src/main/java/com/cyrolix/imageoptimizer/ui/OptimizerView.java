package com.cyrolix.imageoptimizer.ui;

/**
 * The optimizer screen as its presenter sees it. The presenter calls it from worker threads too.
 */
public interface OptimizerView {

    void showMessage(String message);

    void showLoading();

    void hideLoading();

    void showImageDetails(String size, String dimensions, String path);

    void onSupportDialogCancelled();
}
