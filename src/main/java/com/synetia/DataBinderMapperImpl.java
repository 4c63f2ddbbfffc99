package com.synetia;

import android.util.SparseIntArray;

import d.b.a;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends a {
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    public DataBinderMapperImpl() {
    }

    @Override
    public List<a> a() {
        ArrayList<a> result = new ArrayList<a>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
