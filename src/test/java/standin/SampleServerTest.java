package standin;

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
}
