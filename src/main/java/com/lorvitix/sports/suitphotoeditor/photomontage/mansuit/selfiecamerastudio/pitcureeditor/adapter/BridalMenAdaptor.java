/*
 * Supplies a list with one ImageView per overlay drawable id, in the array's order. The
 * package-private constructor takes any id array, which is how the women's adapter reuses this
 * class with its own list. Each item is the drawable id at that position, and each item id is the
 * position itself.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.pitcureeditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant.BridalConstant;

/**
 * Shows the men's overlays, one image a row, in the order of BridalConstant.menAddress.
 */
public class BridalMenAdaptor extends BaseAdapter {

    private final Context context;
    private final int[] overlays;

    public BridalMenAdaptor(Context context) {
        this(context, BridalConstant.menAddress);
    }

    /**
     * The array is kept as given, so getCount, getItem and getView all follow its length and
     * order.
     */
    BridalMenAdaptor(Context context, int[] overlays) {
        this.context = context;
        this.overlays = overlays;
    }

    @Override
    public int getCount() {
        return overlays.length;
    }

    @Override
    public Object getItem(int position) {
        return overlays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is an ImageView, and adjusting view bounds lets
        // each row keep the overlay's aspect.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setAdjustViewBounds(true);
        view.setImageResource(overlays[position]);
        return view;
    }
}
