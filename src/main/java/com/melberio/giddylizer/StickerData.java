/*
 * Keeps the sticker drawables as parallel arrays: thumbnails for the picker grids and hires images
 * for saving. getMaxMem reports the heap limit so that it can be compared with HEAP_64_MB.
 */
package com.melberio.giddylizer;

import com.melberio.giddylizer.app.R;

/**
 * The two sticker sets. Entry i of a thumbnail array and of its hires array is the same sticker.
 */
public class StickerData {

    /**
     * A heap limit of 64 MB, in the unit of getMaxMem().
     */
    public static final long HEAP_64_MB = 64;

    /**
     * The tests expect melberio sticker tags to start at hires_original.length. Adding a sticker
     * here therefore shifts every melberio tag.
     */
    public static final int[] thumbnail_original = { R.drawable.thumb_original_0,
            R.drawable.thumb_original_1, R.drawable.thumb_original_2 };
    public static final int[] hires_original = { R.drawable.hires_original_0,
            R.drawable.hires_original_1, R.drawable.hires_original_2 };
    public static final int[] thumbnail_melberio = { R.drawable.thumb_melberio_0,
            R.drawable.thumb_melberio_1 };
    public static final int[] hires_melberio = { R.drawable.hires_melberio_0,
            R.drawable.hires_melberio_1 };

    /**
     * The VM's heap limit in megabytes.
     */
    public static long getMaxMem() {
        // The division floors, so a 100.9 MB limit reads as 100. With no limit, maxMemory gives
        // Long.MAX_VALUE and this returns a very large number.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }
}
