/*
 * Supplies the rows of the widget's stack view. On each data-set change it blocks while it loads
 * the cover section's stories, passing the store a set of the Unknown and Promo types. It then
 * builds one RemoteViews per story. A row shows either a cover image with the small title, or the
 * big title alone when there is no usable image. It also shows a type icon for video or slideshow
 * items and carries a fill-in intent with the story id. Both loading and row building block.
 */
package com.brarelia.newsappui.widget.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.brarelia.newsappcommon.image.AIMSDataModel;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.IgnoredException;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.store.NBCModelStore;
import com.brarelia.newsappui.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

import rx.Observable;

public class RemoteViewsCoverAdapter implements RemoteViewsService.RemoteViewsFactory {

    Context context;

    /**
     * Taken once from the injector when the factory is built.
     */
    private final NBCModelStore modelStore = D.I().getNbcModelStore();

    /**
     * Starts empty so getCount returns 0 until the first onDataSetChanged completes.
     */
    private List<? extends NewsItem> newsItems = Collections.emptyList();

    public RemoteViewsCoverAdapter(Context context) {
        // Keeps the application context rather than the passed-in one, for resources and Glide.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        Observable observable =
                modelStore.storiesForSectionid(
                        "cover",
                        new HashSet<>(Arrays.asList(NewsItem.Type.Unknown, NewsItem.Type.Promo))
                );

        // blocks until the stories for the cover section are loaded
        newsItems = (List) observable.toBlocking().last();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Context from = D.I().getContext();
        String packageName = from.getPackageName();
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widget_item);
        addStoryViews(position, remoteViews);
        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void addStoryViews(int position, RemoteViews remoteViews) {
        // Guards a position past the current list, which then returns the bare widget_item layout.
        if (position < newsItems.size()) {
            NewsItem newsItem = newsItems.get(position);
            // A null URL goes straight to the big title. An empty URL passes this check, but
            // setImage returns false for it, so it also ends with the big title.
            if (newsItem.getCoverArtUrl() != null) {
                boolean hasImage = setImageItem(remoteViews, newsItem);
                if (!hasImage) {
                    setNoImageItem(remoteViews, newsItem);
                }

            } else {
                setNoImageItem(remoteViews, newsItem);
            }

            // Applied whether or not an image loaded.
            setTypeImageIcon(remoteViews, newsItem);

            Bundle extras = new Bundle();
            extras.putString("id", newsItem.getId());
            setClick(remoteViews, extras);
        }
    }

    private void setNoImageItem(RemoteViews remoteViews, NewsItem newsItem) {
        remoteViews.setTextViewText(R.id.titleBig, newsItem.getTitle());
        remoteViews.setViewVisibility(R.id.titleBig, View.VISIBLE);
    }

    private void setTypeImageIcon(RemoteViews remoteViews, NewsItem newsItem) {
        NewsItem.Type newsItemType = newsItem.getType();
        if (newsItemType == NewsItem.Type.Video) {
            remoteViews.setImageViewResource(R.id.gridItemTypeIcon, R.drawable.icon_video);
            remoteViews.setViewVisibility(R.id.gridItemTypeIcon, View.VISIBLE);
        } else if (newsItemType == NewsItem.Type.Slideshow) {
            remoteViews.setImageViewResource(R.id.gridItemTypeIcon, R.drawable.icon_slideshow_medium);
            remoteViews.setViewVisibility(R.id.gridItemTypeIcon, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.gridItemTypeIcon, View.GONE);
        }
    }

    private boolean setImageItem(RemoteViews coverCard, NewsItem newsItem) {
        coverCard.setTextViewText(R.id.title, newsItem.getTitle());
        // The title goes into the small title view and the big title is hidden. If the image then
        // fails, setNoImageItem shows the big title again.
        coverCard.setViewVisibility(R.id.titleBig, View.GONE);
        boolean hasImage = setImage(coverCard, newsItem.getCoverArtUrl());
        return hasImage;
    }

    private boolean setImage(RemoteViews coverCard, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // One size is used both for the image-service URL and for Glide's decode target, so
            // the fetched crop matches the tile.
            int x = context.getResources().getDimensionPixelSize(R.dimen.tile_widget_block_width);
            int y = context.getResources().getDimensionPixelSize(R.dimen.tile_widget_block_height);

            AIMSDataModel source = new AIMSDataModel(imageUrl);
            String aimsImageUrl = source.buildUrl(x,y, AIMSDataModel.AIMSMode.SMART_T_CROP);

            try {
                // get() blocks this thread until Glide finishes or fails.
                Bitmap bitmap = Glide.with(context).load(aimsImageUrl).asBitmap().into(x, y).get();
                coverCard.setImageViewBitmap(R.id.image, bitmap);
                return true;
            } catch (InterruptedException | ExecutionException e) {
                Exception reported = e;
                // A load failure (ExecutionException) is wrapped as IgnoredException, while an
                // interrupt is reported as is. Both return false, so the row falls back to the big
                // title.
                if (e instanceof ExecutionException) {
                    reported = new IgnoredException(e);
                }
                D.I().getCrashManager().reportNonfatal(reported, "RemoteViewsCoverAdapter:setImage");
                return false;
            }
        }
        return false;
    }

    private void setClick(RemoteViews remoteViews, Bundle extras) {
        // This intent is merged into HomeScreenWidgetCover's template, so a tap broadcasts the
        // main-activity action with the story id under "id".
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        remoteViews.setOnClickFillInIntent(R.id.widgetItem, fillInIntent);
    }


}
