/*
 * Drives MainActivity under Robolectric through start, photo pick (from the gallery or a share),
 * sticker adding, dragging, tapping, turning, saving and sharing. AsyncTasks run inline and the
 * paused main looper is idled by hand, so each action is followed by idle() before its result is
 * checked. Photos are solid-colour PNGs served through registered content streams or a fake media
 * provider. Saved JPEGs are read back from Pictures/Giddy and deleted, so each save is checked on
 * its own.
 */
package com.melberio.giddylizer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melberio.giddylizer.StickerData;
import com.melberio.giddylizer.custom.StickerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * STICKER must match the colour of the hires_original_0 image, which the save test reads back.
     * The two colours are far apart in every channel, so the tolerance in assertColor separates
     * them despite JPEG loss.
     */
    private static final int PHOTO = Color.rgb(40, 80, 160);
    private static final int STICKER = Color.rgb(220, 30, 30);

    /** The host's media provider: answers the DATA column with the path of a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so that each test can set it before a pick. Every query, whatever its URI,
         * returns one row holding this value. That row fits only a query naming exactly one
         * column; MatrixCursor rejects a row whose length differs from the column count.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void runTasksInPlace() {
        // Runs each AsyncTask's background work on the calling thread, so after a click and idle()
        // a load or save has finished. It is set before each test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Encoded losslessly, so decoded photo pixels come back exactly as PHOTO.
     */
    private static byte[] png(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void idle() {
        // Runs only what is due now; delayed posts need idleFor, as the share test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so views have real
        // sizes when the test reads them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Picks uri from the gallery, as the photo button's result. */
    private static void pick(MainActivity activity, Uri uri) {
        activity.findViewById(R.id.photo_btn).performClick();
        // Null here, and a failing receiveResult, would mean the photo button started nothing.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A started activity showing a w by h photo, picked through the photos-content stream. */
    private static MainActivity loaded(int w, int h) {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Uri uri = Uri.parse("content://com.google.android.apps.photos.content/" + w + "x" + h);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(w, h)));
        pick(activity, uri);
        return activity;
    }

    private static Bitmap shown(MainActivity activity) {
        // A null drawable means no photo is shown yet.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static FrameLayout panel(MainActivity activity) {
        return activity.findViewById(R.id.panel);
    }

    private static StickerView sticker(MainActivity activity, int index) {
        // Calls addSticker directly, skipping the dialog; the idle lets posted work finish before
        // the new view is read.
        activity.addSticker(StickerData.thumbnail_original[index], index);
        idle();
        FrameLayout panel = panel(activity);
        // Child 0 is the photo view, so the newest sticker is taken as the last child.
        return (StickerView) panel.getChildAt(panel.getChildCount() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the sticker's own frame, since the events are dispatched straight
        // to it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the sticker by (dx, dy) and lets go. */
    private static void drag(View sticker, float dx, float dy) {
        // Down at (0,0), then a move to (dx, dy), so the finger travels exactly the offset. The up
        // repeats the last point, so release adds no motion.
        touch(sticker, MotionEvent.ACTION_DOWN, 0, 0);
        touch(sticker, MotionEvent.ACTION_MOVE, dx, dy);
        touch(sticker, MotionEvent.ACTION_UP, dx, dy);
    }

    private static void tap(View sticker) {
        // Down and up at one point with no move between, which the tests expect to count as a tap
        // rather than a drag.
        touch(sticker, MotionEvent.ACTION_DOWN, 5, 5);
        touch(sticker, MotionEvent.ACTION_UP, 5, 5);
    }

    private static File[] savedFiles() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Giddy").listFiles();
        // listFiles gives null when the folder does not exist yet; mapping it to an empty array
        // lets callers count without a null check.
        return files == null ? new File[0] : files;
    }

    /** Decodes the one saved file and removes it, so that the next save can be told apart. */
    private static Bitmap takeSaved() {
        File[] files = savedFiles();
        // Exactly one file must exist, so a stray file from an earlier save fails here.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("giddy_\\d+\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        files[0].delete();
        return saved;
    }

    private static void assertColor(int expected, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8 and 16) and skips alpha. Each must
        // differ by less than 20: expected 220 passes with 205 and fails with 200. The failure
        // message is the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 20);
        }
    }

    private static String tabLabel(TabHost tabs, String tag) {
        // TabSpec has no label getter, so the title is read from the spec's indicator view.
        View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
        return ((TextView) indicator.findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void startShowsEmptyPanelWithOnlyPhotoEnabledAndEmptiesCache() throws Exception {
        // A file in a subfolder checks that start clears the cache recursively, not only its top
        // level.
        File left = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sub/left.tmp");
        left.getParentFile().mkdirs();
        left.createNewFile();

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertFalse(left.exists());
        assertEquals("Giddylizer", ((TextView) activity.getActionBar().getCustomView()).getText().toString());
        assertNull(shown(activity));
        // Only the photo view is in the panel; stickers are added after it.
        assertEquals(1, panel(activity).getChildCount());
        // Before a photo is loaded, only the photo button works.
        assertTrue(activity.findViewById(R.id.photo_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.add_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.save_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.share_btn).isEnabled());
    }

    @Test
    public void pickFitsLandscapeToWidthAndPortraitToHeightAndCancelChangesNothing() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        FrameLayout panel = panel(activity);
        activity.findViewById(R.id.photo_btn).performClick();
        // The pick request is checked before it is answered. A cancel with null data leaves the
        // panel empty and add disabled.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertNull(shown(activity));
        assertFalse(activity.findViewById(R.id.add_btn).isEnabled());

        Uri stream = Uri.parse("content://com.google.android.apps.photos.content/1");
        shadowOf(activity.getContentResolver()).registerInputStream(stream, new ByteArrayInputStream(png(400, 200)));
        pick(activity, stream);
        // A 400 by 200 photo fits the panel's width and keeps its 2:1 ratio, so a 480 px panel
        // shows it at 480 by 240.
        assertEquals(panel.getWidth(), shown(activity).getWidth());
        assertEquals(panel.getWidth() / 2, shown(activity).getHeight());
        assertTrue(activity.findViewById(R.id.add_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.save_btn).isEnabled());
        assertTrue(activity.findViewById(R.id.share_btn).isEnabled());
        // Two stickers are added so that the next pick can be checked to clear them.
        sticker(activity, 0);
        sticker(activity, 1);

        File file = File.createTempFile("portrait", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(100, 300));
        }
        MediaProvider.path = file.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        pick(activity, Uri.parse("content://media/external/images/media/7"));
        // A 100 by 300 portrait fits the panel's height instead, so a 600 px tall panel shows it
        // at 200 by 600.
        assertEquals(panel.getHeight(), shown(activity).getHeight());
        assertEquals(panel.getHeight() / 3, shown(activity).getWidth());
        // The new pick dropped both stickers, leaving only the photo view.
        assertEquals(1, panel.getChildCount());

        // An empty file cannot be decoded. The previous photo is expected to stay, and its save is
        // written at full size, 100 px wide rather than the shown width.
        MediaProvider.path = File.createTempFile("broken", ".jpg").getPath();
        pick(activity, Uri.parse("content://media/external/images/media/8"));
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals(100, takeSaved().getWidth());
    }

    @Test
    public void sharedImageShowsAfterDelayAndOtherTypesAreIgnored() {
        Uri uri = Uri.parse("content://sender/photo");
        // The supplier opens a fresh stream on each request, so the same URI can be read by two
        // activities.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png(400, 200)));

        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri));
        // Nothing shows at start. The photo appears only once the main looper has run 500 ms.
        assertNull(shown(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(panel(activity).getWidth(), shown(activity).getWidth());
        assertTrue(activity.findViewById(R.id.save_btn).isEnabled());

        // The same stream shared with a text type is ignored.
        MainActivity text = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shown(text));

        Uri broken = Uri.parse("content://sender/broken");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(broken, () -> new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
        MainActivity undecodable = start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, broken));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shown(undecodable));
    }

    /**
     * Under xhdpi, density 2, the 160 px sticker side checked below is 80 dp.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void addDialogListsBothSetsAndWarnsFrom25Stickers() {
        MainActivity activity = loaded(400, 200);
        FrameLayout panel = panel(activity);
        activity.findViewById(R.id.add_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TabHost tabs = dialog.findViewById(R.id.tabHost);
        assertEquals("original", tabLabel(tabs, "tab_test1"));
        assertEquals("melberio", tabLabel(tabs, "tab_test2"));
        GridView original = dialog.findViewById(R.id.gridViewIcon);
        GridView melberio = dialog.findViewById(R.id.gridViewIcon2);
        assertEquals(StickerData.thumbnail_original.length, original.getAdapter().getCount());
        assertEquals(StickerData.thumbnail_melberio[1], melberio.getAdapter().getItem(1));

        // Item 1 of each grid. The original sticker's tag is its index, 1. The melberio sticker's
        // tag is offset by hires_original.length, giving 3 + 1 = 4, so the two sets' tags never
        // collide.
        original.performItemClick(null, 1, 1);
        melberio.performItemClick(null, 1, 1);
        assertEquals(1, panel.getChildAt(1).getTag());
        assertEquals(StickerData.hires_original.length + 1, panel.getChildAt(2).getTag());
        assertEquals(160, panel.getChildAt(1).getLayoutParams().width);
        assertEquals(160, panel.getChildAt(1).getLayoutParams().height);

        // 25 children means the photo plus 24 stickers; opening add at this count shows no
        // warning.
        while (panel.getChildCount() < 25) {
            sticker(activity, 0);
        }
        activity.findViewById(R.id.add_btn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The 25th sticker makes the next add show the warning first, and its positive button goes
        // on to the picker.
        sticker(activity, 0);
        activity.findViewById(R.id.add_btn).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning!", shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridViewIcon)).performItemClick(null, 2, 2);
        // 27 children are the photo and 26 stickers, with the newest, tagged 2, last at index 26.
        assertEquals(27, panel.getChildCount());
        assertEquals(2, panel.getChildAt(26).getTag());
    }

    @Test
    public void dragFollowsFingerInsidePhotoBounds() {
        MainActivity activity = loaded(400, 200);
        ImageView image = activity.findViewById(R.id.image);
        StickerView sticker = sticker(activity, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sticker.getLayoutParams();
        // The photo's top offset in the panel, which bounds the sticker's topMargin from below.
        int top = (int) image.getY();

        drag(sticker, 50, top + 20);
        assertEquals(50, params.leftMargin);
        assertEquals(top + 20, params.topMargin);
        // A 10 px drag counts as a move, not a tap, so the button stays hidden.
        drag(sticker, 10, 0);
        assertFalse(sticker.isButtonShow());

        // Far drags clamp to the photo's edges. For example, a 480 px wide photo and a 160 px
        // sticker stop leftMargin at 320.
        drag(sticker, 1000, 1000);
        assertEquals(image.getWidth() - sticker.getWidth(), params.leftMargin);
        assertEquals(top + image.getHeight() - sticker.getHeight(), params.topMargin);

        // Negative drags clamp to 0 on the left and to the photo's top.
        drag(sticker, -1000, -1000);
        assertEquals(0, params.leftMargin);
        assertEquals(top, params.topMargin);
    }

    @Test
    public void tapTogglesButtonThatTurnsSticker() {
        MainActivity activity = loaded(400, 200);
        StickerView sticker = sticker(activity, 0);
        // Each tap toggles the button. The third tap shows it again, so child 1, the button, can
        // be clicked for 45 degrees.
        tap(sticker);
        assertTrue(sticker.isButtonShow());
        tap(sticker);
        assertFalse(sticker.isButtonShow());
        tap(sticker);
        sticker.getChildAt(1).performClick();
        assertEquals(45f, sticker.getRotation(), 0);
    }

    @Test
    public void saveCompositesHiresStickersOntoFullSizePhoto() {
        // The save must come out at the photo's own 640 by 320, not at its shown size.
        MainActivity activity = loaded(640, 320);
        ImageView image = activity.findViewById(R.id.image);
        StickerView sticker = sticker(activity, 0);
        drag(sticker, 100, image.getY() + 40);

        activity.findViewById(R.id.save_btn).performClick();
        // A Saving... dialog shows while the task runs, and one MediaStore insert registers the
        // file.
        assertEquals("Saving...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        idle();
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        Bitmap saved = takeSaved();
        // Integer scale assumes the shown width divides 640. A 320 px wide photo gives 2, so a
        // sticker at 100,40 maps to 200,80.
        int scale = 640 / image.getWidth();
        int left = 100 * scale, top = 40 * scale, side = sticker.getWidth() * scale;
        assertEquals(640, saved.getWidth());
        assertEquals(320, saved.getHeight());
        // Both the centre and a point a tenth in are sticker colour, while 4 px outside either
        // side is photo. The hires sticker is therefore drawn at the scaled place and size.
        assertColor(STICKER, saved.getPixel(left + side / 2, top + side / 2));
        assertColor(STICKER, saved.getPixel(left + side / 10, top + side / 10));
        assertColor(PHOTO, saved.getPixel(left - 4, top + side / 2));
        assertColor(PHOTO, saved.getPixel(left + side + 4, top + side / 2));

        tap(sticker);
        sticker.getChildAt(1).performClick();
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        saved = takeSaved();
        // Turned 45 degrees about its centre, the square becomes a diamond. The point a tenth in
        // from the corner now falls outside it and shows photo, while the top-middle point a
        // twentieth down lies inside the diamond's upper tip.
        assertColor(STICKER, saved.getPixel(left + side / 2, top + side / 2));
        assertColor(PHOTO, saved.getPixel(left + side / 10, top + side / 10));
        assertColor(STICKER, saved.getPixel(left + side / 2, top + side / 20));

        shadowOf(activity.getContentResolver()).registerInputStream(
                Uri.parse("content://com.google.android.apps.photos.content/plain"), new ByteArrayInputStream(png(640, 320)));
        // The new pick drops the sticker, so the same spot saves as plain photo.
        pick(activity, Uri.parse("content://com.google.android.apps.photos.content/plain"));
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        saved = takeSaved();
        assertEquals(640, saved.getWidth());
        assertColor(PHOTO, saved.getPixel(left + side / 2, top + side / 2));
    }

    @Test
    public void shareSavesOnlyWhenNeededAndSendsTheFile() {
        MainActivity activity = loaded(400, 200);
        // With no sticker placed, share saves nothing and shows a toast instead of sending.
        activity.share();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());

        StickerView sticker = sticker(activity, 0);
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        File file = savedFiles()[0];
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("file://" + file.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Nothing has changed since the save, so the second share sends again without writing a
        // new file, even though the old file was deleted.
        file.delete();
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        assertEquals(0, savedFiles().length);
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // After a tap, share is expected to write a file again.
        tap(sticker);
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        assertEquals(1, savedFiles().length);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Save alone writes the file but starts no activity.
        activity.findViewById(R.id.save_btn).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Adding a sticker after a save makes the next share save once more, which shows as one
        // more MediaStore insert.
        int saves = shadowOf(activity.getContentResolver()).getInsertStatements().size();
        sticker(activity, 1);
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        assertEquals(saves + 1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
