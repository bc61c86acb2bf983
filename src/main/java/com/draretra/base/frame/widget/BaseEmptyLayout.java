package com.draretra.base.frame.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * page empty status widget
 * 页面空页面组件
 */
public abstract class BaseEmptyLayout extends RelativeLayout {
    /**
     * inflate xml layout file after the function will be call
     * 当从xml加载完后，会调用此函数
     */
    public abstract void initViews();

    /**
     * @input emptyTips : show text tips, use it to show for the reason you show empty page
     * 展示提示给用户，提醒用户为什么空页面
     */
    public abstract void setEmptyTips(String emptyTips);

    /**
     * @return this is the empty layout
     * 空页面的容器
     */
    public View getEmptyLayout() {
        // By default the whole view is the container. Subclasses may return an inner child
        // instead.
        return this;
    }

    /**
     * @return this view is the refresh btn over the empty layout
     * 空页面可能出现的按钮，刷新页面的按钮
     */
    public abstract View getRefreshBtn();

    /**
     * @param emptyImg set the empty background img,
     * 给空页面设置展示图片
     */
    public abstract void setEmptyImgRes(int emptyImg);


    /**
     * There is no single-argument constructor, so this view is meant to be inflated from XML.
     */
    public BaseEmptyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseEmptyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the children are inflated, so findViewById inside initViews can see them.
        // Subclass view fields stay unset before this point.
        initViews();
    }


}
