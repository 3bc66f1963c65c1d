package com.ixritec.face.scanner.vampire;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image button of the layouts: it is drawn darker while pressed.
 */
public class HImageView extends ImageView {

    public HImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(0x80000000);
        } else {
            clearColorFilter();
        }
    }
}
