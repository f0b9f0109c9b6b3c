/*
 * Routes the app's analytics calls to several back ends: Google, Adobe, comScore, a Nielsen API, a
 * per-player heartbeat component and a Deepalytics component that is on only in debug mode. Page
 * calls first record the current page name and type in the shared EventTrackerUtil, and later
 * action and notification calls read that state back into Adobe context data, so a page call
 * should come before the actions taken on that page. Media calls track one video player and one
 * audio player in the util's active-player map. Loading one kind ends the other's session, and
 * each load replaces the heartbeat. Deepalytics events are sent only while debug mode is on and an
 * insights URL is set, with an init event at the start of a session and an exit event at its end.
 */
package com.brarelia.newsappcommon.analyticssupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenAPI;
import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamSenseEventType;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.application.NBCApplication;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.media.NBCAudioPlayer;
import com.brarelia.newsappcommon.media.NBCMediaPlayer;
import com.brarelia.newsappcommon.media.NBCVideoPlayer;
import com.brarelia.newsappcommon.model.storables.Feed;
import com.brarelia.newsappcommon.model.storables.NewsItem;
import com.brarelia.newsappcommon.model.store.NBCModelStore;
import com.brarelia.newsappcommon.model.structures.NBCAudioInfo;
import com.brarelia.newsappcommon.model.structures.NBCVideoInfo;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.utils.ApplicationVals;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;

/**
 * The main controller for analytics
 */
@SuppressLint("UseSparseArrays")
public class AnalyticsEventTracker {

    /**
     * Passed to each new HeartbeatComponent, which is created on every media load.
     */
    private final Application application;
    private final ApplicationVals appVals;
    /**
     * Read by getDeepalyticsEnabled on every call, so a change to debug mode or the insights URL
     * takes effect on the next Deepalytics event. Also passed to the heartbeat.
     */
    private final ApplicationConfiguration appConfig;
    /**
     * Used only by trackPageFront to resolve a feed id into a Feed before the page name is chosen.
     */
    private final NBCModelStore modelStore;
    private final EventBus eventBus;

    /**
     * The comScore StreamSense wrapper. Playlist, clip and event calls go through it, while
     * foreground and background changes go straight to the comScore library class.
     */
    private ComscoreComponent comscore;
    private AdobeAnalyticsComponent adobe;
    private GoogleAnalyticsComponent google;
    /**
     * Receives events only after getDeepalyticsEnabled returns true. It also supplies the user id
     * sent with each session-start event.
     */
    private DeepalyticsComponent deepalytics;

    /*
     * Utility classes
     */
    public EventTrackerUtil util;

    /**
     * Stays null until the first video or audio load, which is why every heartbeat call is guarded
     * by a null check. Only one instance is alive at a time.
     */
    private HeartbeatComponent heartbeat;

    /**
     * Stores every collaborator before doing anything else. This order matters because
     * trackDeepalyticsInit reads appConfig and deepalytics, and would fail if they were still
     * unset.
     */
    public AnalyticsEventTracker(NBCApplication app, ApplicationVals applicationVals, NBCModelStore modelStore,
            ApplicationConfiguration appConfig, EventBus eventBus, EventTrackerUtil eventTrackerUtil,
            ComscoreComponent comscore, AdobeAnalyticsComponent adobe, GoogleAnalyticsComponent google,
            DeepalyticsComponent deepalytics) {

        this.application = app;
        this.appVals = applicationVals;
        this.appConfig = appConfig;
        this.modelStore = modelStore;
        this.eventBus = eventBus;
        this.util = eventTrackerUtil;

        this.comscore = comscore;
        this.adobe = adobe;
        this.google = google;
        this.deepalytics = deepalytics;


        // At this point isDeepalyticsEnabled still holds its initial true, so
        // getDeepalyticsEnabled cannot send the session event itself. If Deepalytics is enabled,
        // the IamEvent is sent here instead, and the session flag is set.
        trackDeepalyticsInit();
        // Configures the Nielsen plugin once, using the application and the Nielsen mappings from
        // ApplicationVals.
        AdobeNielsenAPI.configure(app, applicationVals.getNielsenMappings());
    }

    /**
     * Destroys the previous heartbeat before building a new one, so a component bound to the old
     * player stops reporting. The isAudio flag tells the new component which kind of media it is
     * tracking.
     */
    private void setupHeartbeat(NBCMediaPlayer player, boolean isAudio) {
        if (heartbeat != null) {
            heartbeat.destroy();
        }
        heartbeat = new HeartbeatComponent(player, appConfig, application, appVals, util, eventBus, isAudio);
    }

    /*
     * Track page change events
     */
    public void trackPageFront(String id) {
        // Passes a null page type, which becomes a null page-name type further on.
        trackPageFront(null, id);
    }

    /**
     * @param pageType - the page type override
     * @param id       - the feed item id
     */
    public void trackPageFront(PageType pageType, String id) {
        // Uses the same value for the page type and the page-name type, with no extra page-name
        // text.
        trackPageFront(pageType, pageType, id, null);
    }

    public void trackPageFront(final PageType pageTypeIn, final PageType pageNameType, final String id,
                                final String pageNameExtra) {
        // The lookup is asynchronous, so the page is recorded only when the store emits. Errors
        // are reported through ReportErrorObserver under a tag that includes the id.
        modelStore.feedById(id).subscribe(new ReportErrorObserver<Feed>("AnalyticsEventTracker:trackPageFront:" + id) {
            @Override
            public void onNext(Feed feed) {

                // The two special ids are tracked as History and Saved pages whether or not the
                // store found a feed. Any other id is tracked only if the feed is non-null, so an
                // unknown id produces no page event at all.
                switch (id) {
                    case "XXXhistory":
                        trackPageFrontBase(PageType.HISTORY, null, PageName.HISTORY.getValue(), null);
                        break;
                    case "XXXsaved":
                        trackPageFrontBase(PageType.SAVED, null, PageName.SAVED.getValue(), null);
                        break;
                    default:
                        if (feed != null) {
                            String pageName;
                            // Broadcast playlists are named by their title and given the
                            // PAST_BROADCAST name type. Top storylines are named by their id and
                            // given the STORYLINE name type. Every other playlist is named by its
                            // id with the caller's name type. The caller's page type is used in
                            // all three cases.
                            if (feed.getPlaylistType().equals(Feed.PlaylistType.Broadcasts)) {
                                pageName = feed.getTitle();
                                trackPageFrontBase(pageTypeIn, PageType.PAST_BROADCAST, pageName, pageNameExtra);
                            } else if (feed.getPlaylistType().equals(Feed.PlaylistType.TopStorylines)) {
                                pageName = feed.getId();
                                trackPageFrontBase(pageTypeIn, PageType.STORYLINE, pageName, pageNameExtra);
                            } else {
                                pageName = feed.getId();
                                trackPageFrontBase(pageTypeIn, pageNameType, pageName, pageNameExtra);
                            }
                        }
                }
            }
        });
    }

    /**
     * A null tab is recorded as an empty page name and an empty content category, so the event is
     * still sent.
     */
    public void trackPageTab(TabName tabName) {
        util.setCurrentPageName(PageType.TAB, tabName != null ? tabName.getValue() : "");
        util.setCurrentPageType(PageType.TAB);

        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        contextData.put(AdobeContextData.CONTENT_CATEGORY, tabName != null ? tabName.getValue() : "");
        trackPageBase(contextData);
    }

    public void trackPageSearch(String searchTerm) {
        // Only the fixed Search page name is recorded. The search term itself goes into Adobe
        // context data and is not part of the page name.
        util.setCurrentPageName(null, PageName.SEARCH.getValue());
        util.setCurrentPageType(PageType.SEARCH);

        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        contextData.put(AdobeContextData.SEARCH_TERM, searchTerm);
        trackPageBase(contextData);
    }

    /**
     * Section, subsection and title are each normalized once, and the same strings are used for
     * both the page name and the Adobe context data, so the two always agree.
     */
    public void trackPageArticle(NewsItem newsItem) {
        String category = util.normalizeSectionString(newsItem.getSection());
        String subsection = util.normalizeSectionString(newsItem.getSubSection());
        String title = util.normalizeTitleString(newsItem.getTitle());

        util.setCurrentPageName(PageType.ARTICLE, category, subsection, title);
        util.setCurrentPageType(PageType.ARTICLE);

        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        contextData.put(AdobeContextData.CONTENT_CATEGORY, category);
        contextData.put(AdobeContextData.AUTHOR, newsItem.getByline());
        contextData.put(AdobeContextData.SUBCAT_1, subsection);
        contextData.put(AdobeContextData.CONTENT_TYPE, PageType.ARTICLE.getValue());
        contextData.put(AdobeContextData.VERTICAL_NAME, util.normalizeSectionString(newsItem.getVertical()));

        trackPageBase(contextData);
    }

    /**
     * Front pages add no context data of their own. Only the page name and page type that
     * trackPageBase adds are sent.
     */
    private void trackPageFrontBase(PageType pageType, PageType pageNameType, String pageName, String pageNameExtra) {
        util.setCurrentPageName(pageNameType, pageName, pageNameExtra);
        util.setCurrentPageType(pageType);
        trackPageBase(new HashMap<AdobeContextData, String>());
    }

    /**
     * Runs after the caller has set the page state, and always overwrites any PAGE_NAME and
     * PAGE_TYPE already in the map. A null page type is sent as an empty string. Google receives
     * only the page name, while Adobe receives the name plus the whole map.
     */
    private void trackPageBase(HashMap<AdobeContextData, String> contextData) {
        contextData.put(AdobeContextData.PAGE_NAME, util.getCurrentPageName());
        contextData.put(AdobeContextData.PAGE_TYPE, util.getCurrentPageType() != null ? util.getCurrentPageType().getValue() : "");

        google.trackPage(util.getCurrentPageName());
        adobe.trackPage(util.getCurrentPageName(), contextData);
    }

    /*
     * Track action events
     */
    public void trackBasicAction(AnalyticsAction action) {
        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        // The action value is lowercased with Locale.US so the result does not change with the
        // device language; for example, a Turkish locale would otherwise turn "I" into a dotless
        // "ı".
        contextData.put(AdobeContextData.PAGE_EVENTS, action.getValue().toLowerCase(Locale.US));

        trackActionBase(action, contextData);
    }

    public void trackActionSearchComplete(String searchTerm) {
        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        // Built the same way as trackBasicAction, with the search term added to the context data.
        contextData.put(AdobeContextData.PAGE_EVENTS, AnalyticsAction.SEARCH_COMPLETE.getValue().toLowerCase(Locale.US));
        contextData.put(AdobeContextData.SEARCH_TERM, searchTerm);
        trackActionBase(AnalyticsAction.SEARCH_COMPLETE, contextData);
    }

    public void trackActionSlideshowPage(NewsItem newsItem) {
        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        // An empty or null title is sent as an empty string, so the key is always present in the
        // map.
        contextData.put(AdobeContextData.SLIDE_SHOW_SWIPE, !TextUtils.isEmpty(newsItem.getTitle()) ? newsItem.getTitle() : "");
        contextData.put(AdobeContextData.CONTENT_TYPE, PageType.SLIDESHOW.getValue());
        trackActionBase(AnalyticsAction.SLIDESHOW_PAGE, contextData);
    }

    public void trackActionLaunchSlideshow(NewsItem newsItem) {
        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        contextData.put(AdobeContextData.SLIDE_SHOW_START, !TextUtils.isEmpty(newsItem.getTitle()) ? newsItem.getTitle() : "");
        contextData.put(AdobeContextData.CONTENT_TYPE, PageType.SLIDESHOW.getValue());
        trackActionBase(AnalyticsAction.SLIDE_SHOW_START, contextData);
    }

    public void trackActionShareNewsItem(String shareTarget, NewsItem.Type newsItemType) {
        HashMap<AdobeContextData, String> contextData = new HashMap<>();
        // The share target is passed through util.getMetadataValue, and the content type is taken
        // from the news item type.
        contextData.put(AdobeContextData.SOCIAL, util.getMetadataValue(shareTarget));
        contextData.put(AdobeContextData.CONTENT_TYPE, util.getContentTypeFromNewsItemType(newsItemType).getValue());
        trackActionBase(AnalyticsAction.CLICKED_SHARE_NEWS_ITEM, contextData);
    }

    /**
     * Sends the event with no Google label.
     */
    private void trackActionBase(AnalyticsAction analyticsAction, HashMap<AdobeContextData, String> contextData) {
        trackActionBase(analyticsAction, null, contextData);
    }

    /**
     * Adds the current page name and type, each passed through util.getMetadataValue, to whatever
     * the caller supplied. The action therefore carries the page most recently recorded by a
     * trackPage call. Google files every action under the KPI_EVENT category.
     */
    private void trackActionBase(AnalyticsAction analyticsAction, String label, HashMap<AdobeContextData, String> contextData) {
        /** context data **/
        contextData.put(AdobeContextData.PAGE_NAME, util.getMetadataValue(util.getCurrentPageName()));
        contextData.put(AdobeContextData.PAGE_TYPE, util.getMetadataValue(util.getCurrentPageType() != null ? util.getCurrentPageType().getValue() : ""));

        google.trackEvent(EventCategory.KPI_EVENT, analyticsAction, label);
        adobe.trackAction(analyticsAction, contextData);
    }

    /**
     * METRICS
     */

    /*
     * Video metrics
     */
    public void trackActionClipLoad(NBCVideoPlayer nbcVideoPlayer, NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        // if audio is playing, end its session
        if (util.isAudioPlayerActive()) {
            // The audio session is closed before the new video session starts. The audio player
            // stays in the map but is marked false, so later audio calls ignore it until it is
            // loaded again.
            trackActionAudioUnload();
            util.getActivePlayers().put(util.getAudioPlayer(), false);
        }
        if (util.getVideoPlayer() != null) {
            // The previous video player is removed rather than just marked false, so the map holds
            // at most one video entry. The new player is then added as active.
            util.getActivePlayers().remove(util.getVideoPlayer());
        }
        util.setVideoPlayer(nbcVideoPlayer);
        util.getActivePlayers().put(util.getVideoPlayer(), true);

        google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_LOAD, videoScreen);
        // The comScore playlist call and the new heartbeat are both set up before the heartbeat
        // records the load.
        trackStreamSensePlaylist();
        setupHeartbeat(nbcVideoPlayer, false);
        if (heartbeat != null) {
            heartbeat.trackVideoLoad(nbcVideoInfo, videoScreen);
        }

        // The video item comes from nbcVideoInfo and must be non-null here. Its file name, title,
        // source and playlist name and position make up the start event.
        if (getDeepalyticsEnabled()) {
            NewsItem video = nbcVideoInfo.getVideoItem();
            deepalytics.trackEvent(new DeepalyticsComponent.VideoStartEvent(video.getFileName(), video.getTitle(), video.getContentSrc(), nbcVideoInfo.getPlaylistName(), nbcVideoInfo.getPlaylistPosition()));
        }
    }

    public void trackActionClipUnload(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        // Does nothing unless a heartbeat exists and the current video player is active. This
        // prevents a second unload from sending a second comScore END event.
        if (heartbeat != null && util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_UNLOAD, videoScreen);
            // The comScore session ends at the player's current progress. The player is then
            // marked inactive, which is how the play and ad-start handlers detect a session that
            // needs to be started again.
            trackStreamSenseEvent(StreamSenseEventType.END, util.getVideoPlayer().getProgress());
            if (heartbeat != null) {
                heartbeat.trackVideoUnload(nbcVideoInfo, videoScreen);
            }
            util.getActivePlayers().put(util.getVideoPlayer(), false);
        }
    }

    public void trackActionVideoSessionStart(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_SESSION_START, videoScreen);
        if (heartbeat != null) {
            heartbeat.trackSessionStart(nbcVideoInfo, videoScreen);
        }
    }

    /**
     * Replays a full load using the player already held in util. That load marks the player active
     * again, so the next play event does not re-enter this path. Session start and the comScore
     * clip then follow in the same order as a fresh start.
     */
    private void trackExistingVideoSession(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        trackActionClipLoad(util.getVideoPlayer(), nbcVideoInfo, videoScreen);
        trackActionVideoSessionStart(nbcVideoInfo, videoScreen);
        trackStreamSenseClip(nbcVideoInfo.getVideoItem());
    }

    public void trackActionClipPlay(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        // if user starts playing an old video from watch history/browse, need to init the session
        if (util.getVideoPlayer() != null && !util.getActivePlayers().get(util.getVideoPlayer())) {
            trackExistingVideoSession(nbcVideoInfo, videoScreen);
        }

        google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_START, videoScreen);
        if (heartbeat != null) {
            heartbeat.trackPlay(nbcVideoInfo, videoScreen);
        }
    }

    public void trackActionClipEnd(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen, long position) {
        // End, pause, ad-end and scrub events are all dropped when the video player is not active,
        // so no event is sent for an unloaded session.
        if (util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_END, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackComplete(nbcVideoInfo, videoScreen);
            }
            if (getDeepalyticsEnabled()) {
                // The file name identifies the video, matching the one sent in the start event.
                // The position is passed through as the caller gave it.
                deepalytics.trackEvent(new DeepalyticsComponent.VideoStateEvent(nbcVideoInfo.getVideoItem().getFileName(), DeepalyticsComponent.VideoStateEvent.State.finished.name(), position));
            }
        }
    }

    public void trackActionClipAdPause(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        if (util.isVideoPlayerActive()) {
            // An ad pause uses the same heartbeat pause call as a content pause. Only the Google
            // action tells the two apart.
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_AD_PAUSE, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackPause(nbcVideoInfo, videoScreen);
            }
        }
    }

    public void trackActionClipAdPlay(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        // if user starts playing an old video from watch history/browse, need to init the session
        if (util.getVideoPlayer() != null && !util.getActivePlayers().get(util.getVideoPlayer())) {
            trackExistingVideoSession(nbcVideoInfo, videoScreen);
        }

        google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_AD_PLAY, videoScreen);
        if (heartbeat != null) {
            heartbeat.trackPlay(nbcVideoInfo, videoScreen);
        }
    }

    public void trackActionClipPause(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen, long position) {
        if (util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_PAUSE, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackPause(nbcVideoInfo, videoScreen);
            }
            if (getDeepalyticsEnabled()) {
                deepalytics.trackEvent(new DeepalyticsComponent.VideoStateEvent(nbcVideoInfo.getVideoItem().getFileName(), DeepalyticsComponent.VideoStateEvent.State.paused.name(), position));
            }
        }
    }

    public void trackActionClipAdStart(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen, String adId, double adDuration, long adPosition) {
        // if user starts playing an old video from watch history/browse, need to init the session
        if (util.getVideoPlayer() != null && !util.getActivePlayers().get(util.getVideoPlayer())) {
            trackExistingVideoSession(nbcVideoInfo, videoScreen);
        }
        google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_AD_START, videoScreen);
        if (heartbeat != null) {
            // The ad id, duration and position go only to the heartbeat. Google receives the video
            // info and screen.
            heartbeat.trackAdStart(nbcVideoInfo, videoScreen, adId, adDuration, adPosition);
        }
    }

    public void trackActionClipAdEnd(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen, String adId, double adDuration, long adPosition) {
        if (util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_AD_END, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackAdComplete(nbcVideoInfo, videoScreen, adId, adDuration, adPosition);
            }
        }
    }

    public void trackActionClipScrubStart(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        if (util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_SCRUB, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackSeekStart(nbcVideoInfo, videoScreen);
            }
        }
    }

    public void trackActionClipScrubComplete(NBCVideoInfo nbcVideoInfo, VideoScreen videoScreen) {
        if (util.isVideoPlayerActive()) {
            google.trackVideoEvent(nbcVideoInfo, AnalyticsAction.VIDEO_CLIP_SCRUB_COMPLETE, videoScreen);
            if (heartbeat != null) {
                heartbeat.trackSeekComplete(nbcVideoInfo, videoScreen);
            }
        }
    }

    /*
     * Audio metrics
     */
    public void trackActionAudioLoad(NBCAudioPlayer nbcAudioPlayer) {
        if (util.isVideoPlayerActive()) {
            // An active video session is ended using the old player's own info and screen, before
            // this player takes its place.
            trackActionClipUnload(util.getVideoPlayer().getVideoInfo(), util.getVideoPlayer().getCurrentVideoScreen());
        }
        if (util.getAudioPlayer() != null) {
            // Mirrors the video case: the previous audio player is removed, so the map holds at
            // most one audio entry.
            util.getActivePlayers().remove(util.getAudioPlayer());
        }
        util.setAudioPlayer(nbcAudioPlayer);
        util.getActivePlayers().put(util.getAudioPlayer(), true);
        // The heartbeat is replaced before the comScore playlist call and the heartbeat load
        // event, in the reverse order of the video load path.
        setupHeartbeat(nbcAudioPlayer, true);

        // comscore actions
        trackStreamSensePlaylist();
        if (heartbeat != null) {
            heartbeat.trackAudioLoad();
        }
    }

    public void trackActionAudioUnload() {
        // Guarded like the video unload, so a repeated call sends no second END event. Marking the
        // player false also disables the audio session-start and play calls below.
        if (heartbeat != null && util.isAudioPlayerActive()) {
            trackStreamSenseEvent(StreamSenseEventType.END, util.getAudioPlayer().getProgress());
            heartbeat.trackAudioUnload();
            util.getActivePlayers().put(util.getAudioPlayer(), false);
        }
    }

    public void trackActionAudioSessionStart() {
        // These two calls are dropped until trackActionAudioLoad has marked an audio player
        // active.
        if (heartbeat != null && util.isAudioPlayerActive()) {
            heartbeat.trackAudioSessionStart();
        }
    }

    public void trackActionAudioPlay() {
        if (heartbeat != null && util.isAudioPlayerActive()) {
            heartbeat.trackAudioPlay();
        }
    }

    public String getNielsenOptOutUrl() {
        // Returns the opt-out URL string supplied directly by the Nielsen API.
        return AdobeNielsenAPI.optOutUrlString();
    }

    /*
     * Event Metrics
     */

    /**
     * UX
     */
    public void trackEventMenuOpen() {
        // Each UX call passes both the tablet and the phone variant of the action to the Google
        // component. None of these calls sends anything to Adobe.
        google.trackUXEvent(AnalyticsAction.TABLET_MENU_OPEN, AnalyticsAction.PHONE_MENU_OPEN);
    }

    public void trackEventMenuOpenSaved() {
        google.trackUXEvent(AnalyticsAction.TABLET_MENU_OPEN_SAVED, AnalyticsAction.PHONE_MENU_OPEN_SAVED);
    }

    public void trackEventMenuOpenHistory() {
        google.trackUXEvent(AnalyticsAction.TABLET_MENU_OPEN_HISTORY, AnalyticsAction.PHONE_MENU_OPEN_HISTORY);
    }

    public void trackEventMenuOpenSettings() {
        google.trackUXEvent(AnalyticsAction.TABLET_MENU_OPEN_SETTINGS, AnalyticsAction.PHONE_MENU_OPEN_SETTINGS);
    }

    public void trackEventOpenFromSaved() {
        google.trackUXEvent(AnalyticsAction.TABLET_OPEN_FROM_SAVED, AnalyticsAction.PHONE_OPEN_FROM_SAVED);
    }

    public void trackEventOpenFromHistory() {
        google.trackUXEvent(AnalyticsAction.TABLET_OPEN_FROM_HISTORY, AnalyticsAction.PHONE_OPEN_FROM_HISTORY);
    }

    public void trackEventOpenFromSearch() {
        google.trackUXEvent(AnalyticsAction.TABLET_OPEN_FROM_SEARCH, AnalyticsAction.PHONE_OPEN_FROM_SEARCH);
    }

    public void trackEventSave() {
        google.trackUXEvent(AnalyticsAction.TABLET_SAVE, AnalyticsAction.PHONE_SAVE);
    }

    public void trackEventUnSave() {
        google.trackUXEvent(AnalyticsAction.TABLET_UNSAVE, AnalyticsAction.PHONE_UNSAVE);
    }

    public void trackEventAppLaunch() {
        // Runs the Deepalytics init again, so a session closed by trackDeepalyticsExit starts over
        // on the next launch. If a session is already open, the flag prevents a duplicate start
        // event.
        trackDeepalyticsInit();
        google.trackUXEvent(AnalyticsAction.TABLET_LAUNCH, AnalyticsAction.PHONE_LAUNCH);
    }

    public void trackEventPageChange() {
        google.trackUXEvent(AnalyticsAction.TABLET_PAGE_CHANGE, AnalyticsAction.PHONE_PAGE_CHANGE);
    }

    /**
     * Notification
     * METRICS: if notification is passed, put in google Cat/Action; Deeplink = Cat/Action/Label
     */
    public void trackEventOpenNotificationSettingsFromMenu() {
        trackNotificationAction(AnalyticsAction.PUSH_SETTINGS_MENU);
    }

    public void trackEventOpenNotificationSettingsFromNotification(String deeplinkId) {
        // The deeplink id is resolved to a news item before the event is sent, and the id also
        // becomes the Google label.
        trackNotificationActionPush(AnalyticsAction.PUSH_SETTINGS_NOTIFICATION, deeplinkId);
    }

    public void trackEventDisableQuietTime() {
        trackNotificationAction(AnalyticsAction.DISABLE_QUIET_TIME);
    }

    public void trackEventEnableQuietTime() {
        trackNotificationAction(AnalyticsAction.ENABLE_QUIET_TIME);
    }

    public void trackEventDisableNotifications() {
        trackNotificationAction(AnalyticsAction.DISABLE_NOTIFICATIONS);
    }

    public void trackEventEnableNotifications() {
        trackNotificationAction(AnalyticsAction.ENABLE_NOTIFICATIONS);
    }

    public void trackEventSystemNotifications() {
        trackNotificationAction(AnalyticsAction.SYSTEM_NOTIFICATIONS);
    }

    public void trackEventOpenNotification(String deeplinkId) {
        trackNotificationActionPush(AnalyticsAction.OPEN_NOTIFICATION, deeplinkId);
    }

    public void trackEventShareNotification(String deeplinkId) {
        trackNotificationActionPush(AnalyticsAction.SHARE_NOTIFICATION, deeplinkId);
    }

    private void trackNotificationAction(AnalyticsAction analyticsAction) {
        trackNotificationAction(analyticsAction, null, null);
    }

    /**
     * Unlike KPI actions, PAGE_EVENTS here holds the action value as it is, not lowercased. A null
     * map is replaced with a new one, so callers that have no extra data can pass null.
     */
    private void trackNotificationAction(AnalyticsAction analyticsAction, String label, HashMap<AdobeContextData, String> contextData) {
        if (contextData == null) {
            contextData = new HashMap<>();
        }
        contextData.put(AdobeContextData.PAGE_EVENTS, analyticsAction.getValue());
        contextData.put(AdobeContextData.PAGE_NAME, util.getMetadataValue(util.getCurrentPageName()));
        contextData.put(AdobeContextData.PAGE_TYPE, util.getMetadataValue(util.getCurrentPageType() != null ? util.getCurrentPageType().getValue() : ""));

        google.trackEvent(EventCategory.NOTIFICATION_BEHAVIOR, analyticsAction, label);
        adobe.trackAction(analyticsAction, contextData);
    }

    private void trackNotificationActionPush(final AnalyticsAction analyticsAction, final String deeplinkId) {
        // Created fresh for each call and shared with the observer below, which fills in
        // NOTIFICATION_TITLE before tracking.
        final HashMap<AdobeContextData, String> contextData = new HashMap<>();

        // The result is observed on the Android main thread, so the page state in util is updated
        // there. The event is sent only after the item lookup finishes.
        D.I().getApiManager().getNewsItemIfNotLocal(deeplinkId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReportErrorObserver<NewsItem>("AnalyticsEventTracker:trackNotificationActionPush") {
                    @Override
                    public void onNext(NewsItem newsItem) {
                        if (newsItem != null) {
                            // adobe context data
                            String category = util.normalizeSectionString(newsItem.getSection());
                            String subsection = util.normalizeSectionString(newsItem.getSubSection());
                            String title = util.normalizeTitleString(newsItem.getTitle());
                            // The page type comes from the item's type rather than being fixed to
                            // ARTICLE, so the page name and type match the kind of content the
                            // notification opens.
                            PageType type = util.getContentTypeFromNewsItemType(newsItem.getType());

                            util.setCurrentPageName(type, category, subsection, title);
                            util.setCurrentPageType(type);

                            contextData.put(AdobeContextData.NOTIFICATION_TITLE, newsItem.getTitle());
                        } else {
                            // When there is no item, the raw deeplink id becomes the page name and
                            // the page is marked EXTERNAL, with an empty notification title.
                            util.setCurrentPageName(deeplinkId);
                            util.setCurrentPageType(PageType.EXTERNAL);

                            contextData.put(AdobeContextData.NOTIFICATION_TITLE, "");
                        }

                        trackNotificationAction(analyticsAction, deeplinkId, contextData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is still reported through the base observer. The same fallback
                        // as a null item follows, so a failed lookup still sends the notification
                        // event.
                        super.onError(e);
                        util.setCurrentPageName(deeplinkId);
                        util.setCurrentPageType(PageType.EXTERNAL);
                        contextData.put(AdobeContextData.NOTIFICATION_TITLE, "");
                        trackNotificationAction(analyticsAction, deeplinkId, contextData);
                    }
                });
    }

    /**
     * Cast
     */
    public void trackEventCastConnected() {
        // Cast events go only to Google, under the CAST_BEHAVIOR category.
        google.trackEvent(EventCategory.CAST_BEHAVIOR, AnalyticsAction.CAST_CONNECTED);
    }

    public void trackEventCastDisconnected() {
        google.trackEvent(EventCategory.CAST_BEHAVIOR, AnalyticsAction.CAST_DISCONNECTED);
    }

    public void trackEventCastedVideo(String videoTitle) {
        google.trackEvent(EventCategory.CAST_BEHAVIOR, AnalyticsAction.CAST_VIDEO, videoTitle);
    }


    /**
     * Storyline
     */
    public void trackEventPageNext(String pageTitle) {
        // Storyline navigation events use the page title as the Google label.
        google.trackEvent(EventCategory.STORYLINE_EVENT, AnalyticsAction.PAGE_NEXT, pageTitle);
    }

    public void trackEventPagePrevious(String pageTitle) {
        google.trackEvent(EventCategory.STORYLINE_EVENT, AnalyticsAction.PAGE_PREV, pageTitle);
    }

    public void trackEventStorylinePrevious(String pageTitle) {
        google.trackEvent(EventCategory.STORYLINE_EVENT, AnalyticsAction.STORYLINE_PREV, pageTitle);
    }

    public void trackEventStorylineNext(String pageTitle) {
        google.trackEvent(EventCategory.STORYLINE_EVENT, AnalyticsAction.STORYLINE_NEXT, pageTitle);
    }

    /**
     * Errors
     */
    public void trackEventVideoErrorDuringPlay(int what, int extra, long currentPosition, String videoId, String currentUrl) {
        // Builds one label from the video view error message for the what/extra codes, followed by
        // the position, video id and source. For example, position 1500 and id v1 give "...; Vid
        // Error Position: 1500; Video ID: v1; Video Source: ...".
        google.trackEvent(EventCategory.ERROR_EVENT, AnalyticsAction.ERROR_VIDEO_STOPPED_PLAYING,
                util.getVideoViewErrorMessage(what, extra) + "; Vid Error Position: " + currentPosition + "; Video ID: " + videoId + "; Video Source: " + currentUrl);
    }

    public void trackEventVideoErrorDidNotStart(int what, int extra, String currentNetworkTpe, NetworkInfo.State state, String videoId, String currentUrl) {
        // The network type and state are added to the label. The state is turned into text by
        // string concatenation.
        google.trackEvent(EventCategory.ERROR_EVENT, AnalyticsAction.ERROR_VIDEO_DIDNOT_START,
                util.getVideoViewErrorMessage(what, extra) + "; Network Type: " + currentNetworkTpe + "; Network State: " + state + "; Video ID: " + videoId + "; Video Source: " + currentUrl);
    }

    public void trackEventExoplayerError(String errorMessage, String videoId, String currentUrl) {
        google.trackEvent(EventCategory.ERROR_EVENT, AnalyticsAction.ERROR_EXOPLAYER,
                errorMessage + "; Video ID: " + videoId + "; Video Source: " + currentUrl);
    }

    /**
     * The caller chooses the action, and the event is filed under ERROR_EVENT with the caller's
     * label.
     */
    public void trackEventStoryLoadTime(String label, AnalyticsAction analyticsAction) {
        google.trackEvent(EventCategory.ERROR_EVENT, analyticsAction, label);
    }

    public void trackEventStoryOpen(String label) {
        // Each story event goes to Google under ERROR_EVENT_MISSING_STORIES. The open, open-error
        // and load-error events are also sent to Deepalytics when it is enabled.
        google.trackEvent(EventCategory.ERROR_EVENT_MISSING_STORIES, AnalyticsAction.STORY_OPEN, label);
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.StoryOpenEvent(label));
        }
    }

    public void trackEventStoryOpenError(String id, String errorMessage) {
        // Google receives only the id as its label. The error message goes only to Deepalytics.
        google.trackEvent(EventCategory.ERROR_EVENT_MISSING_STORIES, AnalyticsAction.STORY_OPEN_ERROR, id);
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.StoryErrorEvent(id, errorMessage));
        }
    }

    public void trackEventStoryLoadError(String url, String message) {
        // No Google label is sent. The url and message go only to Deepalytics.
        google.trackEvent(EventCategory.ERROR_EVENT_MISSING_STORIES, AnalyticsAction.STORY_LOAD_ERROR);
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.StoryErrorEvent(url, message));
        }
    }

    public void trackEventStoryLoad() {
        google.trackEvent(EventCategory.ERROR_EVENT_MISSING_STORIES, AnalyticsAction.STORY_FINISH);
    }


    public void trackEventStoryLoadBlank() {
        google.trackEvent(EventCategory.ERROR_EVENT_MISSING_STORIES, AnalyticsAction.STORY_FINISH_BLANK);
    }

    public void trackEventShareError(String pkg, String className, String id) {
        // Example label: "PACKAGE: p CLASS: c ID: 42". There are no separators between the fields
        // apart from the spaces.
        google.trackEvent(EventCategory.ERROR_EVENT, AnalyticsAction.ERROR_SHARE_FAILED, "PACKAGE: " + pkg + " CLASS: " + className + " ID: " + id);
    }

    /**
     * Feature
     * "Browse feature tab" => Label = Feature Tab Name
     */
    public void trackEventTabFeature(TabName tabName) {
        // The tab name is passed as the action text, with no label. A null tab becomes an empty
        // string.
        google.trackEvent(EventCategory.FEATURE_TABS, tabName != null ? tabName.getValue() : "", null);
    }

    /**
     * "Browse feature section cell" => Label = Section name
     */
    public void trackEventSectionCell(String sectionName) {
        google.trackEvent(EventCategory.FEATURE_SECTION_CELL, AnalyticsAction.SECTION, sectionName);
    }

    /**
     * "Back Button"
     */
    public void trackEventBackButton(AnalyticsAction analyticsAction) {
        google.trackEvent(EventCategory.FEATURE_BACK_BUTTON, analyticsAction);
    }

    /**
     * Database
     */
    public void trackCurrentDBSize(long sizeInBytes) {
        // Converts bytes to mebibytes with two decimals and the US locale, so the decimal mark is
        // always a dot. For example, 5242880 bytes divided by 1048576 gives "5.00", which is sent
        // as "5.00mb".
        String value = String.format(Locale.US, "%.2f", sizeInBytes / Math.pow(1024, 2));
        google.trackEvent(EventCategory.DATABASE_BEHAVIOR, AnalyticsAction.DATABASE_SIZE, value + "mb");
    }

    /**
     * Comscore Metrics
     */
    private void trackStreamSensePlaylist() {
        comscore.trackStreamSensePlaylist();
    }

    public void trackStreamSenseAudio(String title, String description, NBCAudioInfo nbcAudioInfo) {
        comscore.trackStreamSenseAudio(title, description, nbcAudioInfo);
        trackStreamSenseEvent(StreamSenseEventType.PLAY, 0);
    }

    public void trackStreamSenseAd(NewsItem amItem, int playlistPosition) {
        // The int position is turned into a string, so 3 becomes "3". Playback is then reported as
        // starting at position 0.
        comscore.trackStreamSenseClip(ComScoreMediaType.AD.getValue(), amItem, playlistPosition + "");
        trackStreamSenseEvent(StreamSenseEventType.PLAY, 0);
    }

    public void trackStreamSenseClip(NewsItem item) {
        // Registers the clip with comScore as video, then reports a PLAY event at position 0.
        // trackExistingVideoSession relies on this to restart the comScore stream.
        comscore.trackStreamSenseClip(ComScoreMediaType.VIDEO.getValue(), item);
        trackStreamSenseEvent(StreamSenseEventType.PLAY, 0);
    }

    public void trackStreamSenseEvent(StreamSenseEventType eventType, long position) {
        // Every StreamSense event goes through here, including the END events sent by the unload
        // methods at the player's progress.
        comscore.trackStreamSenseEvent(eventType, position);
    }

    /*
     * Lifecycle calls
     */
    public void activityStart(Activity activity) {
        // Google is tied to activity start and stop.
        google.start(activity);
    }

    public void activityResume(Activity activity) {
        // Adobe, together with comScore's foreground and background state, is tied to resume and
        // pause. activityPause needs no activity because neither call takes one.
        adobe.resume(activity);
        comScore.onEnterForeground();
    }

    public void activityStop(Activity activity) {
        google.stop(activity);
    }

    public void activityPause() {
        adobe.pause();
        comScore.onExitForeground();
    }


    /**
     * Deepalytics
     */
    private boolean isDeepalyticsEnabled = true;
    /**
     * True from the time the IamEvent is sent until trackDeepalyticsExit sends the ExitEvent. It
     * keeps each session to one start event and one exit event.
     */
    private boolean deepalyticsSessionInitialized = false;

    private boolean getDeepalyticsEnabled() {
        // Enabled only in debug mode with a non-empty insights URL. The result is stored in
        // isDeepalyticsEnabled, and this method is re-evaluated on every call.
        boolean isEnabled = appConfig.isDebugMode() && !TextUtils.isEmpty(appConfig.getConfig().getInsightsUrl());
        // Starts a session when Deepalytics turns on after an earlier call saw it off. For
        // example, the constructor call finds it disabled and stores false; once the config
        // enables it, the next call sends the IamEvent and sets the session flag, so
        // trackDeepalyticsInit does not send a second one.
        if (isEnabled && !isDeepalyticsEnabled && !deepalyticsSessionInitialized) {
            deepalytics.trackEvent(new DeepalyticsComponent.IamEvent(deepalytics.getUserId()));
            deepalyticsSessionInitialized = true;
        }
        isDeepalyticsEnabled = isEnabled;
        return isDeepalyticsEnabled;
    }

    public void trackDeepalyticsInit() {
        // Both conditions are checked after getDeepalyticsEnabled returns, because that method may
        // already have started the session and set the flag.
        if (getDeepalyticsEnabled() && !deepalyticsSessionInitialized) {
            deepalytics.trackEvent(new DeepalyticsComponent.IamEvent(deepalytics.getUserId()));
            deepalyticsSessionInitialized = true;
        }
    }

    public void trackDeepalyticsExit() {
        // Clearing the flag lets the next init or launch start a new session with a new IamEvent.
        if (getDeepalyticsEnabled() && deepalyticsSessionInitialized) {
            deepalytics.trackEvent(new DeepalyticsComponent.ExitEvent());
            deepalyticsSessionInitialized = false;
        }
    }

    public void trackRequestEvent(String event, String url) {
        // Sends the event with null request details.
        trackRequestEvent(event, url, null);
    }

    public void trackRequestEvent(String event, String url, String requestDetails) {
        if (getDeepalyticsEnabled()) {
            // Request start, success and error each map to their own event type, and all three
            // carry the same event name, url and details.
            deepalytics.trackEvent(new DeepalyticsComponent.RequestEvent(event, url, requestDetails));
        }
    }

    public void trackRequestSuccessEvent(String event, String url, String requestDetails) {
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.RequestSuccessEvent(event, url, requestDetails));
        }
    }

    public void trackRequestErrorEvent(String event, String url, String requestDetails) {
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.RequestErrorEvent(event, url, requestDetails));
        }
    }

    public void trackDeepalyticsVideoPlay(String videoId, long position) {
        if (getDeepalyticsEnabled()) {
            // The videoId and position are passed through to the playing and buffering events
            // exactly as the caller gives them.
            deepalytics.trackEvent(new DeepalyticsComponent.VideoStateEvent(videoId, DeepalyticsComponent.VideoStateEvent.State.playing.name(), position));
        }
    }

    public void trackDeepalyticsVideoBuffering(String videoId, long position) {
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.VideoStateEvent(videoId, DeepalyticsComponent.VideoStateEvent.State.buffering.name(), position));
        }
    }

    public void trackTemplatesUpdatedEvent(String version) {
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.TemplatesUpdatedEvent(version));
        }
    }

    public void trackTemplatesErrorEvent(String error) {
        if (getDeepalyticsEnabled()) {
            deepalytics.trackEvent(new DeepalyticsComponent.TemplatesErrorEvent(error));
        }
    }

    public void trackDeepalyticsStoryLoaded(String storyId, Long loadTime) {
        if (getDeepalyticsEnabled()) {
            // The load time is a boxed Long, so a caller can pass null. It goes to the event
            // unchanged.
            deepalytics.trackEvent(new DeepalyticsComponent.StoryLoadedEvent(storyId, loadTime));
        }
    }

}
