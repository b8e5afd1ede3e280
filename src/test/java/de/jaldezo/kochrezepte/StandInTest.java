package de.jaldezo.kochrezepte;

import de.jaldezo.standin.ServiceStandIn;

import org.junit.After;
import org.junit.Before;

/** A test that runs against the service stand-in, started afresh (a new install) for each test. */
public abstract class StandInTest {

    @Before
    public void startService() throws Exception {
        Host.startService();
    }

    @After
    public void stopService() {
        ServiceStandIn.stop();
    }
}
