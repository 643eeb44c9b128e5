package agency.aic.wpapp;

import org.junit.After;
import org.junit.Before;
import site.SiteServer;

/** A test against the site stand-in, started in-process for each test. */
public abstract class SiteTest {
    protected SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(0);
    }

    @After
    public void stopSite() {
        site.stop();
    }
}
