package com.android.databinding.library.baseAdapters;

import d.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapper of the base adapters library; it depends on no other mapper.
 */
public class DataBinderMapperImpl extends a {
    @Override
    public List<a> a() {
        return new ArrayList<a>(0);
    }
}
