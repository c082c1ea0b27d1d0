package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.pitcureeditor.adapter;

import android.content.Context;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant.BridalConstant;

/**
 * Shows the women's overlays, one image a row, in the order of BridalConstant.womenAddress.
 */
public class BridalWomenAdapter extends BridalMenAdaptor {

    /**
     * Only the array differs, so an instanceof BridalMenAdaptor check matches this adapter too.
     */
    public BridalWomenAdapter(Context context) {
        super(context, BridalConstant.womenAddress);
    }
}
