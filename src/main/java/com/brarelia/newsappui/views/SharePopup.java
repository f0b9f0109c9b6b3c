/*
 * A popup that shows the shared item's image and title, or a big title, above a list of apps that
 * can take the share intent. The app used last is shown in its own row and left out of that list.
 * Picking an app builds an explicit intent, records analytics, launches it and stores the chosen
 * component in shared preferences for next time. onCreate builds the content; onResume starts a
 * 500 ms poll that re-lays the header when orientation changes and stops once the popup is
 * dismissed.
 */
package com.brarelia.newsappui.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.image.AIMSDataModel;
import com.brarelia.newsappcommon.image.AIMSUrlLoader;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappui.R;
import com.brarelia.newsappui.utils.ShareUtils;

import java.util.List;

public class SharePopup extends AbsAnchoredPopup {
  /**
   * Static, so all popups share one Handler bound to the Looper of the thread that loaded the
   * class.
   */
  private static Handler handler = new Handler();
  private String lastShareProvider;
  private NBCResizableTextView title;
  private ImageView mainArt;
  private ImageView lastUsedIcon;
  private TextView lastUsedTitle;
  private ShareableItem shareItem;
  /**
   * Set by the dismiss listener; the orientation poll stops rescheduling itself once this is true.
   */
  private boolean dismissed;
  private AdapterView listViewShareProviders;
  private ViewGroup lastSharedLayout;

  private int                  currOrientation;
  private NBCResizableTextView bigTitle;
  private final AnalyticsEventTracker eventTracker;

  public SharePopup(ViewGroup container, ShareableItem shareItem) {
    super(container, R.style.Animation_Popup);
    eventTracker = D.I().getEventTracker();
    this.shareItem = shareItem;
  }

  /**
   * getLastShareProvider must run first, because the last-used row, the list filtering and the
   * last-used click all read lastShareProvider.
   */
  public void onCreate() {
    View popupLayout =
        LayoutInflater.from(anchor.getContext()).inflate(R.layout.share_popup, anchor, false);
    findViews(popupLayout);
    setContentView(popupLayout);
    getLastShareProvider();
    setContent();
    addLastUsedShare();
    addSystemShares(ShareUtils.getShareIntent(shareItem.getSubject(), shareItem.getBody()));
    setupListViewClick();
    setLastShareProviderClick();
  }

  @Override
  protected void onResume() {
    super.onResume();
    dismissed = false;

    setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        hideOverlay();
        dismissed = true;
      }
    });

    currOrientation = anchor.getContext().getResources().getConfiguration().orientation;
    // The baseline orientation is taken here; the first check runs 500 ms later.
    handler.postDelayed(checkForOrientationChange, 500);
  }

  private void getLastShareProvider() {
    SharedPreferences prefs = anchor.getContext().getSharedPreferences("sharedSettings", 0);
    // An empty default means no earlier share, and both the last-used row and its click handler
    // skip that case.
    this.lastShareProvider = prefs.getString("lastShareProvider", "");
  }

  private void findViews(View view) {
    bigTitle = (NBCResizableTextView) view.findViewById(R.id.gridItemBigText);
    mainArt = (ImageView) view.findViewById(R.id.mainArt);
    listViewShareProviders = (AdapterView) view.findViewById(R.id.listViewShareIcons);
    title = (NBCResizableTextView) view.findViewById(R.id.mainTitle);
    lastUsedTitle = (TextView) view.findViewById(R.id.title);
    lastUsedIcon = (ImageView) view.findViewById(R.id.shareIcon);
    lastSharedLayout = (ViewGroup) view.findViewById(R.id.lastSharedLayout);
  }

  /**
   * Image plus title appears only with an image URL and not in landscape; a landscape item with an
   * image still gets the big title.
   */
  private void setContent() {
    if (shareItem.getImageUrl() != null && anchor.getContext()
        .getResources()
        .getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      setImage();
      setTitle();
    } else {
      setBigTitle();
    }
  }

  private void setImage() {
    if (mainArt != null) {
      mainArt.setVisibility(View.VISIBLE);
      if (bigTitle != null) {
        bigTitle.setVisibility(View.INVISIBLE);
      }

      Glide.with(mainArt.getContext())
          .using(new AIMSUrlLoader(mainArt))
          .load(new AIMSDataModel(shareItem.getImageUrl()))
          .placeholder(R.drawable.image_placeholder_primary)
          .error(R.drawable.fallback_image)
          .into(mainArt);
    }
  }

  private void setTitle() {
    if (title != null) {
      title.setVisibility(View.VISIBLE);
      title.setText(shareItem.getSubject());
    }
  }

  private void setBigTitle() {
    if (bigTitle != null) {
      bigTitle.setVisibility(View.VISIBLE);
      bigTitle.setText(shareItem.getSubject());
      if (title != null) {
        title.setVisibility(View.GONE);
      }

      if (mainArt != null) {
        mainArt.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Whether the launch succeeds or throws, the popup is dismissed. A failed launch is also tracked
   * as a share error with the target package and class.
   */
  private void handleShare(ComponentName componentName) {
    final Intent shareIntent =
        ShareUtils.getShareIntent(shareItem.getSubject(), shareItem.getBody(), componentName);
    String appName = ShareUtils.getAppName(anchor.getContext(), componentName.getPackageName());

    eventTracker.trackActionShareNewsItem(appName, shareItem.getType());

    try {
      anchor.getContext().startActivity(shareIntent);
    } catch (Throwable e) {
      e.printStackTrace();
      eventTracker.trackEventShareError(shareIntent.getComponent().getPackageName(),
          shareIntent.getComponent().getClassName(), shareItem.getShareId());
    }
    dismiss();
  }

  private void setLastShareProviderClick() {
    if (lastSharedLayout != null && !TextUtils.isEmpty(lastShareProvider)) {
      lastSharedLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // lastShareProvider holds the flattened "package/class" form written by
          // saveLastShareProvider.
          final ComponentName componentName = ComponentName.unflattenFromString(lastShareProvider);

          handleShare(componentName);
        }
      });
    }
  }

  private void setupListViewClick() {
    if (listViewShareProviders != null) {
      listViewShareProviders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
          // Adapter items are the ResolveInfo entries from addSystemShares. The choice is saved
          // first, because the component passed to handleShare is read back from the saved string.
          ResolveInfo info = (ResolveInfo) adapterView.getAdapter().getItem(i);
          if (info != null) {
            final Intent shareIntent =
                ShareUtils.getShareIntent(shareItem.getSubject(), shareItem.getBody(), info);
            saveLastShareProvider(shareIntent);
            final ComponentName componentName =
                ComponentName.unflattenFromString(lastShareProvider);

            handleShare(componentName);
          }

          dismiss();
        }
      });
    }
  }

  private void saveLastShareProvider(Intent shareIntent) {
    SharedPreferences prefs = anchor.getContext().getSharedPreferences("sharedSettings", 0);
    // apply writes the preference asynchronously, while the field is updated at once for use in
    // this popup.
    lastShareProvider = shareIntent.getComponent().flattenToString();
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("lastShareProvider", lastShareProvider);
    editor.apply();
  }

  private void addLastUsedShare() {
    if (!TextUtils.isEmpty(lastShareProvider)) {
      Intent i = new Intent();
      // The flattened form splits into package and class, e.g.
      // "com.example/com.example.ShareActivity" gives "com.example" and
      // "com.example.ShareActivity". The row is filled only when that component still resolves to
      // an installed activity.
      String[] componentSplit = lastShareProvider.split("/");
      i.setComponent(new ComponentName(componentSplit[0], componentSplit[1]));
      List<ResolveInfo> activities =
          anchor.getContext().getPackageManager().queryIntentActivities(i, 0);
      if (activities.size() > 0) {
        ResolveInfo info = activities.get(0);
        lastUsedTitle.setVisibility(View.VISIBLE);
        lastUsedTitle.setText(
            info.loadLabel(anchor.getContext().getPackageManager()));
        lastUsedIcon
            .setImageDrawable(info.loadIcon(anchor.getContext().getPackageManager()));
        lastUsedIcon.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Lists every activity that accepts the share intent, minus the last-used one, and binds it to
   * the list view.
   */
  private List<ResolveInfo> addSystemShares(Intent intent) {
    final PackageManager packageManager = anchor.getContext().getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    removeLastShareFromList(activities);
    listViewShareProviders.setAdapter(new SystemShareAdapter(anchor.getContext(), activities));

    return activities;
  }

  /**
   * Prevent the "last shared" item from showing up twice. So we remove it from the shared list.
   */
  private void removeLastShareFromList(List<ResolveInfo> activities) {
    for (int i = 0; i < activities.size(); i++) {
      ActivityInfo activityInfo = activities.get(i).activityInfo;
      boolean inLastShared = lastShareProvider.contains(activityInfo.name);
      if (inLastShared) {
        activities.remove(i);
        break;
      }
    }
  }

  /**
   * Runs every 500 ms while the popup is open. On an orientation change it records the new value
   * and runs setContent again, so the header switches between image and big title.
   */
  private Runnable checkForOrientationChange = new Runnable() {
    @Override
    public void run() {
      if (currOrientation != anchor.getContext().getResources().getConfiguration().orientation) {
        currOrientation = anchor.getContext().getResources().getConfiguration().orientation;
        setContent();
      }

      if (!dismissed) {
        handler.postDelayed(this, 500);
      }
    }
  };

  /**
   * Binds each ResolveInfo to a row with the app's icon and label; the item id is simply the
   * position.
   */
  private class SystemShareAdapter extends BaseAdapter {
    private List<ResolveInfo> appList;
    private LayoutInflater inflater;

    SystemShareAdapter(Context context, List<ResolveInfo> appList) {
      inflater = LayoutInflater.from(context);
      this.appList = appList;
    }

    @Override
    public final int getCount() {
      return appList.size();
    }

    @Override
    public final Object getItem(int position) {
      return appList.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      final ViewHolder view;
      // A new row caches its child views in a ViewHolder tag, and recycled rows reuse it. The icon
      // and label are loaded again from the PackageManager on every bind.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.share_list_item, parent, false);
        view = new ViewHolder();

        view.title = (NBCResizableTextView) convertView.findViewById(R.id.title);
        view.shareIcon = (ImageView) convertView.findViewById(R.id.shareIcon);
        convertView.setTag(view);
      } else {
        view = (ViewHolder) convertView.getTag();
      }

      ResolveInfo info = appList.get(position);
      view.shareIcon.setImageDrawable(info.loadIcon(anchor.getContext().getPackageManager()));
      view.title.setText(info.loadLabel(anchor.getContext().getPackageManager()));

      return convertView;
    }
  }

  private class ViewHolder {
    NBCResizableTextView title;
    ImageView shareIcon;
  }
}
