package standin;

import android.content.Intent;

import com.brarelia.newsappui.activities.NBCLeftDrawerActivity;

import org.junit.After;
import org.junit.Before;

/** A test run against the stand-in feed server with the sample data, the app pointed at it. */
public abstract class SampleServerTest {

    protected FeedServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        server = new FeedServer(FeedServer.sampleData());
        host = new Host();
        host.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app from its launcher icon and runs it until the main screen shows this text. */
    protected NBCLeftDrawerActivity launch(String shown) {
        return launch(new Intent(Intent.ACTION_MAIN), shown);
    }

    /** Starts the app's splash screen with this intent and runs it until the main screen shows this text. */
    protected NBCLeftDrawerActivity launch(Intent intent, String shown) {
        host.start(intent.setClassName(host.app, "com.brarelia.newsappui.activities.SplashActivity"));
        host.runUntil(10000, () -> host.current() instanceof NBCLeftDrawerActivity
                && Screen.find(host.current().getWindow().getDecorView(), shown) != null);
        return (NBCLeftDrawerActivity) host.current();
    }
}
