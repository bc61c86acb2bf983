/*
 * Concrete failure-state view that binds its image, message and refresh button by id after XML
 * inflation, and exposes setters plus a reload container.
 */
package com.draretra.base.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import res.R;

public class DefaultFailLayout extends BaseFailLayout {
    public ImageView failImage;
    public TextView failText;
    public Button refreshButton;

    public DefaultFailLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        failImage = findViewById(R.id.emptyImg);
        failText = findViewById(R.id.tv_err_msg);
        refreshButton = findViewById(R.id.btn_fail_refresh);
    }

    @Override
    public View getRefreshBtn() {
        return refreshButton;
    }

    @Override
    public View getReloadLayout() {
        return findViewById(R.id.layer_reload_refresh);
    }

    @Override
    public void setFailText(String failStr) {
        failText.setText(failStr);
    }

    @Override
    public void setFailImgRes(int failImg) {
        this.failImage.setImageResource(failImg);
    }
}
