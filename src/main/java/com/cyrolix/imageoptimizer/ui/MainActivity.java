package com.cyrolix.imageoptimizer.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrolix.imageoptimizer.R;
import com.cyrolix.imageoptimizer.optimize.ImageOptimizePresenter;

import java.util.Arrays;

/**
 * The optimizer screen: choose an image, optimize it, then save or share the result.
 */
public class MainActivity extends AppCompatActivity implements OptimizerView {

    private static final int PICK_IMAGE = 1;
    public static final int WRITE_PERMISSION = 1011;

    private ImageOptimizePresenter presenter;
    private ImageView imageView;
    private TextView tvSize;
    private TextView tvDimensions;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageView = findViewById(R.id.imageView);
        tvSize = findViewById(R.id.tvSize);
        tvDimensions = findViewById(R.id.tvDimensions);
        progressBar = findViewById(R.id.progressBar);

        presenter = new ImageOptimizePresenter(this,
                Arrays.asList(getResources().getStringArray(R.array.resolutions)),
                Arrays.asList(getResources().getStringArray(R.array.percentages)));

        findViewById(R.id.chooseBtn).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        findViewById(R.id.optimizeBtn).setOnClickListener(v -> presenter.optimizeSelectedImage());
        findViewById(R.id.saveBtn).setOnClickListener(v -> {
            if (presenter.checkWritePermission())
                presenter.saveImage();
        });
        findViewById(R.id.shareBtn).setOnClickListener(v -> presenter.shareImage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // The last image's result must not be saved or shared for the new one.
            presenter.clearFiles();
            presenter.onImageSelected(data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_PERMISSION) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            presenter.setWritePermissionGranted(granted);
            if (granted)
                presenter.saveImage();
        }
    }

    @Override
    public void onBackPressed() {
        if (presenter.isNetworkConnected())
            presenter.showSupportDialog();
        else
            super.onBackPressed();
    }

    @Override
    public void showMessage(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
    }

    @Override
    public void hideLoading() {
        runOnUiThread(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void showImageDetails(String size, String dimensions, String path) {
        runOnUiThread(() -> {
            tvSize.setText(size);
            tvDimensions.setText(dimensions);
            // A result keeps its path when optimized again, so the old picture is dropped first.
            imageView.setImageURI(null);
            // A picked image comes as a Uri string, a result as a file path; both parse.
            imageView.setImageURI(Uri.parse(path));
            progressBar.setVisibility(View.GONE);
        });
    }

    @Override
    public void onSupportDialogCancelled() {
        finish();
    }
}
