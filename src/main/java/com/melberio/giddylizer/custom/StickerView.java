/*
 * Groups a photo and a rotate button in one frame so that they move and turn together. Whoever
 * owns the sticker decides when the button shows, using showButton and hideButton, and reads that
 * state through isButtonShow. getPhoto gives direct access to the inner ImageView.
 */
package com.melberio.giddylizer.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melberio.giddylizer.util;

/**
 * A sticker: its image fills the whole view, and a button over the top right corner, hidden at
 * first, turns the view by 45 degrees a tap. Touches beside the button go to the view's own
 * touch listener.
 */
public class StickerView extends FrameLayout {

    private ImageView photo;
    private ImageButton button;

    public StickerView(Context context) {
        super(context);
        photo = new ImageView(context);
        // Added first, so the button added later draws above it and receives touches first where
        // the two overlap.
        addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_rotate);
        // Starts GONE, so isButtonShow reads false until showButton is called.
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation keeps accumulating without wrapping: eight taps give 360, not 0.
                setRotation(getRotation() + 45);
            }
        });
        // At density 2 (xhdpi), 32 dp becomes 64 px.
        int size = util.dipToPx(context, 32);
        addView(button, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
    }

    public ImageView getPhoto() {
        return photo;
    }

    public void setImageResource(int res) {
        photo.setImageResource(res);
    }

    /**
     * True only for VISIBLE; both GONE and INVISIBLE read false.
     */
    public boolean isButtonShow() {
        return button.getVisibility() == View.VISIBLE;
    }

    public void showButton() {
        button.setVisibility(View.VISIBLE);
    }

    public void hideButton() {
        button.setVisibility(View.GONE);
    }
}
