/*
 * Concrete empty-state view that binds its image, tip text and refresh button by id once XML
 * inflation finishes, then lets callers set the tip and image and get the button.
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

public class DefaultEmptyLayout extends BaseEmptyLayout {

    public ImageView emptyImage;
    public TextView emptyTips;
    public Button refreshButton;

    public DefaultEmptyLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        emptyImage = findViewById(R.id.emptyImg);
        emptyTips = findViewById(R.id.tv_err_msg);
        refreshButton = findViewById(R.id.btn_network_refresh);
    }

    @Override
    public void setEmptyTips(String emptyStr) {
        emptyTips.setText(emptyStr);
    }

    @Override
    public View getEmptyLayout() {
        return findViewById(R.id.layer_err_hint);
    }

    @Override
    public View getRefreshBtn() {
        return refreshButton;
    }

    @Override
    public void setEmptyImgRes(int emptyImg) {
        this.emptyImage.setImageResource(emptyImg);
    }
}
