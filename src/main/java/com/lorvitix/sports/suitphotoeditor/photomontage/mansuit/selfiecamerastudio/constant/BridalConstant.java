package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.R;

/**
 * The overlays each list offers, by drawable id, and the app's store link used by mail and share.
 */
public class BridalConstant {

    /**
     * The store page for this package; mail and share both send this text as is.
     */
    public static final String AppUrl = "https://play.google.com/store/apps/details?id="
            + "com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio";

    /**
     * Order is list order: a list position indexes straight into this array, so reordering changes
     * which overlay a pick gives.
     */
    public static final int[] menAddress = {R.drawable.men_suit_1, R.drawable.men_suit_2, R.drawable.men_suit_3};

    public static final int[] womenAddress = {R.drawable.women_suit_1, R.drawable.women_suit_2, R.drawable.women_suit_3};
}
