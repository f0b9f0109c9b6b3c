/*
 * Downloads a zip bundle of web assets, extracts it into the app's private "webFiles" directory,
 * removes files the new bundle no longer contains, and serves template text read from that
 * directory. A refresh runs retrieveAndUnzipWebfiles, which resolves the bundle URL through
 * getWebAssetUrl and then calls unzipAndSave, retrying on failure; a successful extraction prunes
 * stale files, clears the WebView cache and reads the bundle version. getTemplate shares state
 * with that path: its in-memory copy, cachedTemplate, is discarded after each successful
 * extraction, and a missing template file triggers a synchronous download first.
 */
package com.brarelia.newsappcommon.model.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.brarelia.newsappcommon.R;
import com.brarelia.newsappcommon.analyticssupport.AnalyticsEventTracker;
import com.brarelia.newsappcommon.application.ApplicationConfiguration;
import com.brarelia.newsappcommon.application.NBCApplication;
import com.brarelia.newsappcommon.injection.D;
import com.brarelia.newsappcommon.instrumentation.NBCLog;
import com.brarelia.newsappcommon.network.EtagManager;
import com.brarelia.newsappcommon.rx.ReportErrorObserver;
import com.brarelia.newsappcommon.rx.RxUtilsKt;
import com.brarelia.newsappcommon.utils.ApplicationVals;
import com.brarelia.newsappcommon.utils.IOUtils;
import com.brarelia.newsappcommon.utils.SafeZipInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.functions.Action0;

public class TemplateHelpers {
    private final NBCApplication application;
    private final OkHttpClient client;
    private final EtagManager etagManager;
    private final ApplicationVals appVals;
    private final ApplicationConfiguration appConfig;
    private final SharedPreferences prefs;
    private final Resources resources;
    private final AnalyticsEventTracker eventTracker;

    /**
     * Stays null until a download succeeds and updateTemplateVersion runs; it falls back to
     * "legacy" when version.js has no quoted value or cannot be read.
     */
    private String templateVersion;

    private enum WebFileResult {UNCHANGED, UPDATED, FAILED}

    /**
     * An instance field rather than a local, so concurrent refreshes on one instance share the
     * same counter.
     */
    private int retries = 0;

    /**
     * Holds a single string, whichever template path was loaded first, until the next successful
     * extraction sets it back to null.
     */
    private String cachedTemplate = null;
    /**
     * Bound to the Looper of the thread that constructs this object, so posted work runs on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Captures the text between the first "= '" and the last quote on the line, because ".*" is
     * greedy.
     */
    private final Pattern versionPattern = Pattern.compile("= '(.*)'");

    public TemplateHelpers(NBCApplication application, OkHttpClient client,
                           EtagManager etagManager, ApplicationVals appVals, ApplicationConfiguration appConfig,
                           SharedPreferences prefs, Resources resources,
                           AnalyticsEventTracker eventTracker) {
        this.application = application;
        this.client = client;
        this.etagManager = etagManager;
        this.appVals = appVals;
        this.appConfig = appConfig;
        this.prefs = prefs;
        this.resources = resources;
        this.eventTracker = eventTracker;
    }

    /**
     * Context.getDir creates the directory if it is absent and returns the same location on later
     * calls.
     */
    public File getFolder() {
        return application.getDir("webFiles", Context.MODE_PRIVATE);
    }

    public String getTemplateVersion() {
        return templateVersion;
    }

    /**
     * Retrieves and unzips the web files on a background I/O task.
     */
    public void retrieveAndUnzipWebfilesInBackground() {
        RxUtilsKt.simpleBackgroundIoTask("unzipWebFiles", new Action0() {
            @Override
            public void call() {
                retrieveAndUnzipWebfiles();
            }
        });
    }

    /**
     * Runs synchronously on the calling thread: the background task calls it, and getTemplate
     * calls it directly when a template file is missing.
     */
    private void retrieveAndUnzipWebfiles() {
        final long startTime = System.currentTimeMillis();

        getWebAssetUrl().subscribe(new ReportErrorObserver<String>("TemplateHelpers:retrieveAndUnzipWebfiles:getWebAssetUrl") {
            @Override
            public void onNext(String url) {
                // An empty URL from either source skips the download entirely and leaves the
                // existing files in place.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                WebFileResult result;
                // Each retrieval gets its own five attempts.
                retries = 0;
                // The loop stops on UNCHANGED or UPDATED. With repeated FAILED results, retries
                // goes 1 through 5 and the check fails at 5, giving at most five calls.
                do {
                    result = unzipAndSave(url);
                    retries++;
                } while (result == WebFileResult.FAILED && retries <= 4);
                // startTime is taken before the URL lookup, so the logged duration includes
                // resolving the endpoint as well as every attempt.
                NBCLog.i("MODEL_LOADER", (System.currentTimeMillis() - startTime) + " mS, to retrieve and unZip web files result: " + result);
            }
        });
    }

    /**
     * @return the URL to get web assets at based on app config.
     */
    private Observable<String> getWebAssetUrl() {
        String url = "";
        // The custom location is used only when the preference flag is on and the stored location
        // is non-empty; otherwise the config endpoint decides the URL.
        if (prefs.getBoolean(resources.getString(R.string.pref_key_use_custom_template), false)) {
            url = prefs.getString(resources.getString(R.string.pref_key_custom_template_location), "");
        }
        if (TextUtils.isEmpty(url)) {
            return appConfig.getAssetsEndpoint(appVals.getAppIdentity(), appVals.getAppPlatformIdentity());
        } else {
            return Observable.just(url);
        }
    }

    /**
     * UPDATED means the archive was fully extracted and pruned, UNCHANGED means the server
     * answered 304, and FAILED means any error, which tells the caller to retry.
     */
    private WebFileResult unzipAndSave(String url) {
        SafeZipInputStream zipInputStream = null;
        OutputStream outputStream = null;
        Request request = null;
        try {
            request = new Request.Builder().url(url).build();

            NBCLog.d("TemplateHelpers", "Using templates at " + url);
            eventTracker.trackRequestEvent("assets", url);

            Response response = client.newCall(request).execute();
            if (response.code() == 200 && response.body() != null) {
                eventTracker.trackRequestSuccessEvent("assets",
                        response.header("ETag"), response.code() + "");

                InputStream inputStream = new BufferedInputStream(response.body().byteStream(), 1024);
                File webFolder = getFolder();

                // The whole response is written to assets.zip before extraction begins, so a
                // dropped connection fails before any template file is touched.
                File file = new File(webFolder.getAbsolutePath() + "/assets.zip");
                outputStream = new BufferedOutputStream(new FileOutputStream(file));

                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream; a read of 0 bytes writes nothing and the loop
                // continues.
                while ((count = inputStream.read(data)) >= 0) {
                    outputStream.write(data, 0, count);
                }
                inputStream.close();
                outputStream.close();

                zipInputStream = new SafeZipInputStream(new BufferedInputStream(new FileInputStream(file)));
                ZipEntry zipEntry;
                HashSet<String> files = new HashSet<>();
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String name = zipEntry.getName();
                    if (!TextUtils.isEmpty(name)) {
                        // The top-level folder of each entry is dropped, so "bundle/css/app.css"
                        // is written as css/app.css directly under the web folder.
                        int firstSlash = name.indexOf('/');
                        if (firstSlash != -1) {
                            name = name.substring(firstSlash + 1);
                        }
                        String fileName = webFolder.getAbsolutePath() + "/" + name;
                        // Canonical paths resolve "..", so an entry such as "x/../../other"
                        // resolves outside the folder and is skipped. A failure to resolve a path
                        // throws an IOException, which the outer catch turns into FAILED.
                        if (!isWithinFolder(webFolder, new File(fileName))) {
                            NBCLog.i("TemplateHelpers", "Skipping template entry outside web folder: " + zipEntry.getName());
                            continue;
                        }
                        // Every path written by this extraction is recorded here, and
                        // deleteSubFiles later keeps exactly these paths.
                        files.add(fileName);
                        NBCLog.i("TemplateHelpers", "Writing template file " + fileName);
                        try {
                            if (zipEntry.isDirectory()) {
                                File folder = new File(fileName);
                                folder.mkdirs();
                            } else {
                                // The same data buffer and count variable are reused for each
                                // entry; the inner finally closes this stream before the next
                                // entry opens.
                                outputStream = new FileOutputStream(fileName);
                                while ((count = zipInputStream.read(data)) >= 0) {
                                    outputStream.write(data, 0, count);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            D.I().getCrashManager().reportNonfatal(e, "BundledFiles:unzip:" + fileName);
                            eventTracker.trackTemplatesErrorEvent(e.toString());
                            // Returning here skips pruning and the version update, so files
                            // already extracted remain beside older ones until a later attempt
                            // succeeds.
                            return WebFileResult.FAILED;
                        } catch (IOException e) {
                            D.I().getCrashManager().reportNonfatal(e, "BundledFiles:unzip:" + fileName);
                            eventTracker.trackTemplatesErrorEvent(e.toString());
                            return WebFileResult.FAILED;
                        } finally {
                            IOUtils.closeQuietly(outputStream);
                        }
                    }
                }
                // This runs only after every entry succeeded, so a partial extraction never
                // deletes the previous bundle's files.
                deleteSubFiles(webFolder, files);
                // The next getTemplate call rereads the file from disk instead of returning the
                // old text.
                cachedTemplate = null; // reset cache
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // clear any stale data from the webview cache
                            WebView webView = new WebView(application);
                            webView.clearCache(true);
                        } catch (Exception e) {
                            D.I().getCrashManager().reportNonfatal(e, "BundledFiles:clearWebViewCache");
                        }
                    }
                };
                // A WebView has to be created on a Looper thread, so the cache clear is posted
                // through the handler instead of running on this I/O thread.
                handler.post(runnable);
            } else {
                NBCLog.i("MODEL_LOADER", "Got non-200 response reading bundled files; " + response);
                // A 304 leaves the files, the version and the cache untouched and ends the retry
                // loop.
                if (response.code() == 304) {
                    eventTracker.trackRequestSuccessEvent("assets",
                            response.header("ETag"), response.code() + "");
                    return WebFileResult.UNCHANGED;
                } else {
                    eventTracker.trackRequestErrorEvent("assets",
                            response.message(), response.code() + "");
                    return WebFileResult.FAILED;
                }
            }
            // Reached only after a 200 response and a complete extraction; the 304 and failure
            // paths return before this point.
            updateTemplateVersion();
            etagManager.confirmEtag(request);
        } catch (IOException e) {
            D.I().getCrashManager().reportNonfatal(e, "BundledFiles:readZip");
            eventTracker.trackTemplatesErrorEvent(e.toString());
            return WebFileResult.FAILED;
        } catch (ArrayIndexOutOfBoundsException e) {
            D.I().getCrashManager().reportNonfatal(e, "BundledFiles:unzip");
            eventTracker.trackTemplatesErrorEvent(e.toString());
            return WebFileResult.FAILED;
        } finally {
            IOUtils.closeQuietly(zipInputStream);
        }
        eventTracker.trackTemplatesUpdatedEvent(getTemplateVersion());
        return WebFileResult.UPDATED;
    }

    /**
     * The separator suffix stops a sibling that shares the prefix from matching: with base "/w",
     * "/w2/a" is rejected and "/w/a" is accepted.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Works depth-first, so a directory's contents are pruned before the directory itself is
     * tested. File.delete on a directory that still has children fails and leaves it in place.
     */
    private void deleteSubFiles(File folder, HashSet<String> files) {
        if (folder.isDirectory()) {
            File children[] = folder.listFiles();
            for (File child : children) {
                deleteSubFiles(child, files);
                if (!files.contains(child.getAbsolutePath())) {
                    NBCLog.i("TemplateHelpers", "Deleting old template file: " + child.getAbsolutePath());
                    child.delete();
                }
            }
        }
    }

    public Observable<String> getTemplate(final String templatePath) {
        // Reads the template from disk on first use and caches it until the web files are updated.
        return RxUtilsKt.observable(new Function0<String>() {
            @Override
            public String invoke() {
                if (cachedTemplate == null) {
                    // The path is joined by plain concatenation, so templatePath must begin with a
                    // separator, as in "/article.html".
                    String templateFilePath = getFolder() + templatePath;
                    File templateFile = new File(templateFilePath);
                    NBCLog.i("TemplateHelpers", "Load template from " + templateFilePath);

                    // If the template has not been downloaded yet, download it now
                    if (!templateFile.exists()) {
                        // Blocks this subscription's thread for the whole download. If the
                        // download fails, the FileInputStream below throws and the exception is
                        // rethrown as a RuntimeException.
                        retrieveAndUnzipWebfiles();
                    }

                    Scanner s = null;
                    try {
                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole file as one token; an empty file has no token and next()
                        // throws.
                        s = new Scanner(new FileInputStream(templateFile)).useDelimiter("\\A");
                        cachedTemplate = s.next();
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    } finally {
                        if(s != null) {
                            s.close();
                        }
                    }
                }
                return cachedTemplate;
            }
        });
    }

    /**
     * Reads only the first line of version.js. A null line, meaning an empty file, returns early
     * and keeps the previous version.
     */
    private void updateTemplateVersion() {
        File version = new File(getFolder() + "/version.js");
        String line = null;
        try {
            RandomAccessFile rand = new RandomAccessFile(version, "r");
            line = rand.readLine();

            NBCLog.d("TemplateHelpers", "Plucking version from " + line);
            if (line == null) {
                return;
            }
            Matcher matcher = versionPattern.matcher(line);
            // For a first line such as "var v = '3.2';" the group is "3.2"; a line without a
            // quoted assignment gives "legacy".
            if (matcher.find()) {
                templateVersion = matcher.group(1);
            } else {
                templateVersion = "legacy";
            }
        } catch (IOException e) {
            e.printStackTrace();
            templateVersion = "legacy";
        }
    }
}
