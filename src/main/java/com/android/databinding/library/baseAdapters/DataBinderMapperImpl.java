/*
 * Registers this library's binding mapper. collectDependencies returns a new empty list, so no
 * other mapper is pulled in.
 */
package com.android.databinding.library.baseAdapters;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The mapper of the base adapters library; it depends on no other mapper.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List<DataBinderMapper> collectDependencies() {
        return new ArrayList<DataBinderMapper>(0);
    }
}
