/*
 * README's start: runs the app in Robolectric as the launcher would. It starts the stand-in feed
 * server, points the app at it, launches SplashActivity (or the activity named by
 * -Dlaunch.activity, with -Dlaunch.uri as its data), lets the first sync show the front, then
 * prints what the screen shows and writes a picture of it to target/launch.png.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        FeedServer server = new FeedServer(FeedServer.sampleData());
        Host host = new Host();
        host.pointAt(server);

        String activity = System.getProperty("launch.activity", "");
        if (activity.isEmpty()) {
            activity = "com.brarelia.newsappui.activities.SplashActivity";
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(host.app, activity);
        String uri = System.getProperty("launch.uri", "");
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        host.start(intent);
        host.run(Long.getLong("launch.seconds", 8) * 1000);

        Activity shown = host.current();
        System.out.println("== Screen: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        System.out.println("== Requests");
        for (String line : server.log) {
            System.out.println(line);
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // An image's cross-fade starts at its first draw: draw, let the fades end, then draw the picture.
        decor.draw(new Canvas(bitmap));
        host.run(600);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("project.dir", "."), "target/launch.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Picture: " + out);
        server.stop();
    }

    /** The texts of the visible views, one a line. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (view instanceof android.support.v7.widget.RecyclerView ? "  " : ""));
            }
        }
    }
}
