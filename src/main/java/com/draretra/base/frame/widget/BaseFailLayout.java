package com.draretra.base.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * page refresh status widget
 * 刷新页面状态
 */
public abstract class BaseFailLayout extends RelativeLayout {
    /**
     * inflate xml layout file after the function will be call
     * 当从xml加载完后，会调用此函数
     */
    public abstract void initViews();

    /**
     * @param failText : show text tips
     * 展示提示给用户
     */
    public abstract void setFailText(String failText);

    /**
     * @return reload layout
     * 返回重新加载的布局
     */
    public View getReloadLayout() {
        // By default the whole view is the reload layout. Subclasses may return an inner child.
        return this;
    }

    /**
     * @return this view is the refresh btn over the fail layout
     * 失败页面可能出现的按钮，刷新页面的按钮
     */
    public abstract View getRefreshBtn();

    /**
     * @param failImg set the failed background img,
     * 给刷新页面设置展示图片
     */
    public abstract void setFailImgRes(int failImg);


    /**
     * There is no single-argument constructor, so this view is meant to be inflated from XML.
     */
    public BaseFailLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only from here on, so subclass fields are filled here, after super.
        initViews();
        if (getRefreshBtn() != null) {
            getContext();
        }
    }
}
