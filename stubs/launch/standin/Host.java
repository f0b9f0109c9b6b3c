/*
 * The system's part of running the app in Robolectric, its host here: points the app at the
 * stand-in feed server, starts the activities and services the app asks for (as the system would),
 * moves the activity stack through its lifecycle, and lets the main looper and the app's
 * background threads run.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** What the app handed to other apps (a browser, a share target). */
    public final List<Intent> elsewhere = new ArrayList<>();

    public Host() {
        // Binding to one of the app's services creates it when it isn't running, as the system does.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        try {
            for (android.content.pm.ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_SERVICES).services) {
                ComponentName component = new ComponentName(info.packageName, info.name);
                for (Intent intent : new Intent[] {new Intent(), new Intent("android.media.browse.MediaBrowserService")}) {
                    intent.setComponent(component);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, new LazyBinder(intent));
                }
            }
            // The system creates the app's content providers as the app starts.
            for (android.content.pm.ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                @SuppressWarnings("unchecked")
                Class<? extends android.content.ContentProvider> cls =
                        (Class<? extends android.content.ContentProvider>) Class.forName(info.name);
                Robolectric.setupContentProvider(cls, info.authority);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The binder a bound service hands out, asked of the service once the app uses it. */
    private class LazyBinder extends android.os.Binder {
        private final Intent intent;

        LazyBinder(Intent intent) {
            this.intent = intent;
        }

        private android.os.IBinder bound() {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls).create();
                services.put(cls, controller);
            }
            return controller.get().onBind(intent);
        }

        @Override
        public android.os.IInterface queryLocalInterface(String descriptor) {
            android.os.IBinder binder = bound();
            return binder == null ? null : binder.queryLocalInterface(descriptor);
        }
    }

    /**
     * Points the app's app-config setting at the server; the config it serves points everything else
     * there. The older screens' server setting goes to its /old folder.
     */
    public void pointAt(FeedServer server) {
        app.getSharedPreferences("AppConfig", 0).edit()
                .putString("appConfigUrlTemplate", server.appConfigTemplate())
                .putString("oldServerUrl", server.baseUrl() + "/old").commit();
    }

    /** Starts an activity as the launcher or another app would; one for another app is only kept. */
    public Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                elsewhere.add(intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            top.pause();
        }
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                stack.remove(below);
            }
        }
        stack.add(controller);
        return controller.get();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for this long: the main looper, the activities and services it starts, and its threads. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        step();
    }

    /** Runs until the condition holds or the time is up; tells which. */
    public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private void step() {
        // The app's clock moves with the real one, so posted delays come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.values().remove(controller);
            }
        }
        Activity top = current();
        Intent next = top == null ? shadowApp.getNextStartedActivity() : shadowOf(top).getNextStartedActivity();
        if (next == null && top != null) {
            next = shadowApp.getNextStartedActivity();
        }
        if (next != null) {
            start(next);
        } else if (top != null && top.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause().stop().destroy();
            stack.get(stack.size() - 1).restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to its service, creating the service when it isn't running. */
    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
