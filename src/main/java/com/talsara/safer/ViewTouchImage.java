/*
 * Adds no behaviour to ImageView. With only a Context constructor, it cannot be inflated from
 * layout XML and must be created in code.
 */
package com.talsara.safer;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view SAFER shows the decoded secure image in.
 */
public class ViewTouchImage extends ImageView {

    public ViewTouchImage(Context context) {
        super(context);
    }
}
