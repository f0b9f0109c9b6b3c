/*
 * Fills in one photo slide from a NewsItem: the image, a caption and a credit line. The
 * constructor only finds the views and stores the item, and setViews does the actual filling. A
 * static flag shared by every instance decides whether the caption block is shown.
 */
package com.brarelia.newsappui.views;

import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brarelia.newsappcommon.image.AIMSDataModel;
import com.brarelia.newsappcommon.image.AIMSUrlLoader;
import com.brarelia.newsappcommon.image.NBCImageView;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappui.R;

/**
 * Representation of a single photo, along with caption and credits
 */
public class ImageItemView {
    /**
     * Static, so one call to setCaptionVisibility affects every slide filled in afterwards; slides
     * that were already filled keep their visibility until setViews runs again.
     */
    private static boolean isCaptionVisible = true;

    //NewsItem and views
    private NewsItem slideItem;
    private NBCImageView mainArtView;

    private ViewGroup summary;
    private NBCResizableTextView caption, credit;

    public ImageItemView(ViewGroup rootView, NewsItem slideItem,
                         View.OnClickListener onClickListener) {

        // rootView must contain the four ids looked up here; the casts assume their view types.
        findImportantViews(rootView);
        this.slideItem = slideItem;

        this.mainArtView.setOnClickListener(onClickListener);
    }

    /**
     * Caches all of the important views in the XML file
     *
     * @param rootView - the root view to search for the cached views
     */
    private void findImportantViews(ViewGroup rootView) {

        mainArtView = (NBCImageView) rootView.findViewById(R.id.mainArtImage);

        summary = (ViewGroup) rootView.findViewById(R.id.summary);
        caption = (NBCResizableTextView) rootView.findViewById(R.id.slidecaption);
        credit = (NBCResizableTextView) rootView.findViewById(R.id.slidecredit);
    }

    /**
     * Sets relevant values to corresponding views.
     */
    public void setViews() {
        // With a null item, the views keep whatever they already held.
        if (null != slideItem) {
            setupMainArt();
            setupSummary();
        }
    }

    private void setupMainArt() {
        final String imageUrl = slideItem.getUrl();
        // An empty URL skips loading, so the image view is left as it is. Otherwise Glide loads
        // the URL through the AIMS loader tied to this view.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(mainArtView.getContext())
                    .using(new AIMSUrlLoader(mainArtView))
                    .load(new AIMSDataModel(imageUrl))
                    .into(mainArtView);
        }
    }

    private void setupSummary() {
        summary.setVisibility(isCaptionVisible
                ? View.VISIBLE
                : View.GONE);

        caption.setText(slideItem.getCaption());
        // A scrolling movement method lets a long caption scroll inside its view.
        caption.setMovementMethod(new ScrollingMovementMethod());

        String creditString = "";
        String byline = slideItem.getByline();
        String creditLine = slideItem.getSourceName();

        // Joins the byline and source name, adding " / " only when both are present. For example,
        // byline "B" and source "S" give "B / S", byline alone gives "B", and neither gives an
        // empty credit.
        creditString = TextUtils.isEmpty(byline) ? creditString : creditString + byline;
        creditString = TextUtils.isEmpty(byline) || TextUtils.isEmpty(creditLine)
                ? creditString
                : creditString + " / ";
        creditString = TextUtils.isEmpty(creditLine) ? creditString : creditString + creditLine;

        credit.setText(creditString);
    }

    /**
     * Static Setting for refreshing caption. As decided by user.
     *
     * @param visibility boolean to set visibility of caption.
     */
    public static void setCaptionVisibility(boolean visibility) {
        isCaptionVisible = visibility;
    }
}
