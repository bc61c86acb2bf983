/*
 * Extends BinderMapper with a shared static sparse layout-id lookup table that starts empty.
 */
package com.draretra.base;

import binding.BinderMapper;

import android.util.SparseIntArray;

public class DataBinderMapperImpl extends BinderMapper {
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);
}
