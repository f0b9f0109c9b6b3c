/*
 * Shows one image item full screen. onCreate reads the item id from the intent's data string and
 * the host id from the "hostid" extra, loads the item from the model store and builds an
 * ImageItemView on the main thread. Tapping the image hides or shows the action bar and the
 * summary panel together.
 */
package com.brarelia.newsappui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.views.ImageItemView;

import rx.android.schedulers.AndroidSchedulers;

public class ImageActivity extends NBCActivity {

    private ViewGroup summary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarHeaderToBlank();
        String articleId = getIntent().getDataString();
        String articleHostId = getIntent().getStringExtra("hostid");
        // The layout is already set by super.onCreate, so the summary panel can be looked up here
        // for the tap handler.
        summary = (ViewGroup) findViewById(R.id.summary);
        // Held until onDestroy, so pausing does not cancel the load.
        untilDestroy(modelStore.getMediaItem(articleHostId, articleId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<NewsItem>("ImageActivity:onCreate") {
                    @Override
                    public void onNext(NewsItem newsItem) {
                        // A null item leaves the image area empty.
                        if (newsItem != null) {
                            ImageItemView imageItemView = new ImageItemView(
                                    (ViewGroup) findViewById(R.id.image_item),
                                    newsItem,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Action bar visibility decides the toggle, and the
                                            // summary panel follows it.
                                            if (isActionBarVisible()) {
                                                hideChrome();
                                            } else {
                                                showChrome();
                                            }
                                        }
                                    });
                            imageItemView.setViews();
                        }
                    }
                }));
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_image);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    private void showChrome() {
        showActionBar();
        summary.setVisibility(View.VISIBLE);
    }

    private void hideChrome() {
        hideActionBar();
        summary.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated and super is not called, so the options menu stays empty.
        return true;
    }
}
