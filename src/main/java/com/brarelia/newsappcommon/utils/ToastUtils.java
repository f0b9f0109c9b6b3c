/*
 * Builds and shows a custom toast for the next item: it inflates the given layout, fills the title
 * text and loads a thumbnail through Glide with the AIMS loader. It is shown at the top of the
 * screen for the long duration.
 */
package com.brarelia.newsappcommon.utils;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.brarelia.newsappcommon.image.AIMSDataModel;
import com.brarelia.newsappcommon.image.AIMSUrlLoader;

/**
 * Utility class to show various Toast alerts
 */

public class ToastUtils {

    public static Toast showUpNextToast(Context ctx, int layoutId, int titleId, String nextTitle, int imageId, String imageUrl, int formatTextId) {
        String title = nextTitle;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View v = inflater.inflate(layoutId, null, false);
        TextView toastMessage = (TextView) v.findViewById(titleId);
        // Views missing from the layout are skipped, so a layout may leave out the title or the
        // image.
        if (toastMessage != null) {
            // formatTextId is a format string that takes the title as its argument; the result is
            // parsed as HTML, so markup in it is shown as styled text.
            toastMessage.setText(Html.fromHtml(ctx.getString(formatTextId, title)));
        }
        ImageView videoThumbnail = (ImageView) v.findViewById(imageId);
        if (videoThumbnail != null) {
            Glide.with(ctx)
                    .using(new AIMSUrlLoader(videoThumbnail))
                    .load(new AIMSDataModel(imageUrl))
                    .into(videoThumbnail);
        }
        // The toast uses the application context rather than ctx itself.
        Toast toast = new Toast(ctx.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setView(v);
        toast.show();
        // The toast is returned so the caller can cancel it before it times out.
        return toast;
    }

}
