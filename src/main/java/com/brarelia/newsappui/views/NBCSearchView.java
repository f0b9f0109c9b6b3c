/*
 * A search box that overlays the screen and looks up news items by title, either when Enter is
 * pressed or 800 ms after the last edit. An optional touch-out view sits behind it and closes the
 * box when touched. The listener is told when the box is shown, when it is hidden and when results
 * are ready. Results go into the model store's search cache, and only the query string is handed
 * to the listener. Typing one exact phrase flips the test-ads setting instead of searching; it
 * then refetches the app config and posts a sticky event.
 */
package com.brarelia.newsappui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.listeners.NBCSearchListener;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.store.NBCModelStore;
import com.brarelia.newsappcommon.network.EtagManager;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.sql.QueryUtilsKt;
import com.brarelia.newsappui.R;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Base layout for search view. Overlay on content with background to capture touch events
 */
public class NBCSearchView extends RelativeLayout {
  /**
   * Bound to the Looper of the constructing thread, normally the UI thread, so the delayed search
   * runs there.
   */
  private final Handler handler = new Handler();
  private ImageButton searchCancelButton;
  private EditText searchField;
  private View touchOutView;
  private NBCSearchListener searchListener;
  private NBCModelStore modelStore;
  private final ApplicationConfiguration appConfig;
  private final EtagManager etagManager;

  public NBCSearchView(Context context) {
    this(context, null);
  }

  public NBCSearchView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NBCSearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Dependencies come from the injector at construction, so the view has to be created after the
    // injector is set up.
    modelStore = D.I().getNbcModelStore();
    appConfig  = D.I().getAppConfig();
    etagManager = D.I().getEtagManager();
    inflate(context, R.layout.search_view, this);

    this.searchCancelButton = (ImageButton) findViewById(R.id.search_cancel_button);
    searchField = (EditText) findViewById(R.id.search_field);

    // The cancel button starts hidden because the field starts empty; onTextChanged keeps it in
    // step with the text from then on.
    this.searchCancelButton.setVisibility(View.GONE);
    this.searchField.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Installs the hide-on-touch listener straight away, so this works whether it is called before
   * or after setupTouches.
   */
  public void setTouchOutView(View touchOutView) {
    this.touchOutView = touchOutView;
    setupTouchOut();
  }

  public void setSearchListener(NBCSearchListener searchListener) {
    this.searchListener = searchListener;
  }

  public void setTextColor(int color) {
    this.searchField.setTextColor(color);
  }

  /**
   * Returns true only when the box was visible and has now been hidden, so a caller can tell
   * whether this call used up the action.
   */
  public boolean dismissSearch() {
    boolean dismissed = false;
    if (getVisibility() == View.VISIBLE) {
      hideSearch();
      dismissed = true;
    }
    return dismissed;
  }

  public void showSearch() {
    if (getVisibility() != VISIBLE) {
      if (this.touchOutView != null) {
        this.touchOutView.setVisibility(View.VISIBLE);
      }
      setVisibility(View.VISIBLE);
      this.searchField.requestFocus();
      final InputMethodManager imm =
          (InputMethodManager) this.searchField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which hideSearchKeyboard
      // does when the box closes.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

      if (this.searchListener != null) {
        this.searchListener.onSearchBoxShown();
      }
    }
  }

  public boolean isSearchShown() {
    return getVisibility() == VISIBLE;
  }

  /**
   * The constructor does not call this, so none of the listeners below are active until it is
   * called once.
   */
  public void setupTouches() {
    this.searchCancelButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing the text goes through onTextChanged, which hides this button again; the search
        // it schedules for the empty text does nothing, because submitSearch needs more than one
        // character.
        NBCSearchView.this.searchField.setText(null);
      }
    });

    setupTouchOut();

    this.searchField.setOnKeyListener(new OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          submitSearch();
          return true;
        }
        return false;
      }
    });

    this.searchField.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change cancels the pending search. Typing "war" quickly posts and cancels twice,
        // and only one search runs, 800 ms after the "r".
        handler.removeCallbacks(doSearch);

        if (s.length() > 0) {
          if (searchCancelButton.getVisibility() != View.VISIBLE) {
            searchCancelButton.setVisibility(View.VISIBLE);
          }
        } else {
          if (searchCancelButton.getVisibility() != View.GONE) {
            searchCancelButton.setVisibility(View.GONE);
          }
        }

        // This exact text toggles test ads and schedules no search.
        if (s.toString().equals("TEST ADS!")) {
          toggleTestAds();
        }
        else {
          handler.postDelayed(doSearch, 800);
        }
      }

      @Override public void afterTextChanged(Editable s) {}
    });
  }

  /**
   * Toggles whether the app should be using test or real
   * ad manifest. This can be used from the search bar to handle it.
   */
  private void toggleTestAds() {
    if (appConfig.getUseTestAds()) {
      appConfig.setUseTestAds(false);

      Toast.makeText(getContext(), "Test ad manifest disabled. Ads are back to normal", Toast.LENGTH_LONG)
              .show();
    }
    else {
      appConfig.setUseTestAds(true);

      Toast.makeText(getContext(), "Ads are now using test ad manifest.", Toast.LENGTH_LONG)
              .show();
    }

    // Clear cached etags
    etagManager.clearEtags();

    // Get the new ad manifest (real or test)
    getAppConfig();

    // Notify other views that the ad setting changed
    D.I().getEventBus().postSticky(new UpdateAdsSetting());
  }

  /**
   * Async get app config
   */
  private void getAppConfig() {
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... aVoid) {
        appConfig.retrieveAppConfig();
        return null;
      }
    }.execute();
  }

  /**
   * Returning true consumes the touch, so content under the overlay never gets the tap that closes
   * the search.
   */
  private void setupTouchOut() {
    if (this.touchOutView != null) {
      this.touchOutView.setOnTouchListener(new OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          hideSearch();
          return true;
        }
      });
    }
  }

  private void hideSearch() {
    if (getVisibility() == View.VISIBLE) {
      // A search still waiting for its 800 ms never runs once the box is closed.
      handler.removeCallbacks(doSearch);
      this.searchField.clearFocus();
      if (this.touchOutView != null) {
        this.touchOutView.setVisibility(View.GONE);
      }
      hideSearchKeyboard();
      if (this.searchListener != null) {
        // The listener is called while the view is still visible; it becomes GONE only after the
        // callback returns.
        this.searchListener.onSearchBoxHidden();
      }
      setVisibility(View.GONE);
    }
  }

  public void hideSearchKeyboard() {
    final InputMethodManager imm =
        (InputMethodManager) this.searchField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
  }

  /**
   * Handler needs to be removed or we will callback when we don't want to (removeCallbacks())
   */
  private final Runnable doSearch = new Runnable() {
    @Override public void run() {
      submitSearch();
    }
  };

  /**
   * Only sanitized queries longer than one character are searched: "a" is ignored and "ab" is
   * searched.
   */
  private void submitSearch() {
    final String queryString = QueryUtilsKt.sanitizeQueryForDB(this.searchField.getText().toString());

    if (queryString.length() > 1) {
      performSearch(queryString);
    }
  }

  private void performSearch(final String queryString) {
    // Results are observed on the main thread so the cache update, the listener call and the focus
    // change all happen on the UI thread. Failures go to ReportErrorObserver under the given tag.
    modelStore.newsItemsWithTitleString(queryString)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ReportErrorObserver<List<? extends NewsItem>>("SearchView:performSearch") {
          @Override
          public void onNext(List<? extends NewsItem> newsItems) {
            modelStore.setCachedSearchResults(newsItems);
            if (searchListener != null) {
              searchListener.onSearchResultsLoaded(queryString);
            }
            searchField.requestFocus(); // put the focus back in the EditText
          }
        });
  }

  /**
   * An empty event whose arrival alone signals the ad change. Its constructor is package-private,
   * so only code in this package can post it.
   */
  public static final class UpdateAdsSetting {
    UpdateAdsSetting() {
    }
  }
}
