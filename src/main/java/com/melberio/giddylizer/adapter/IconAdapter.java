/*
 * Feeds a picker grid one ImageView per thumbnail of the chosen set and reuses recycled views. The
 * item is the drawable id and the item id is the position.
 */
package com.melberio.giddylizer.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melberio.giddylizer.StickerData;

/**
 * Shows the thumbnails of one sticker set: set 0 is the original set, set 1 the melberio set.
 * Item i is sticker i of that set.
 */
public class IconAdapter extends BaseAdapter {

    private Activity activity;
    private int[] icons;

    public IconAdapter(Activity activity, int set) {
        this.activity = activity;
        // Any set other than 0, not only 1, selects melberio. The static array is referenced
        // directly, not copied.
        this.icons = set == 0 ? StickerData.thumbnail_original : StickerData.thumbnail_melberio;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int i) {
        // Boxes the drawable id as an Integer, which the tests compare with thumbnail values.
        return icons[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The cast holds only because this adapter never hands out anything but ImageViews.
        ImageView icon = convertView == null ? new ImageView(activity) : (ImageView) convertView;
        icon.setImageResource(icons[i]);
        return icon;
    }
}
