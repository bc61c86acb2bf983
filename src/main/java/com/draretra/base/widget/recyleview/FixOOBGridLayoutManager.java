/*
 * Grid layout manager whose layout pass prints and swallows any Exception from the standard child
 * layout, so such failures do not propagate to the caller.
 */
package com.draretra.base.widget.recyleview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixOOBGridLayoutManager extends GridLayoutManager {
  /**
   * Only the attribute constructor exists, the form RecyclerView uses for managers declared in
   * XML.
   */
  public FixOOBGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    try {
      super.onLayoutChildren(recycler, state);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
