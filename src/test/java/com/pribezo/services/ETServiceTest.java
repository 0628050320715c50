package com.pribezo.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pribezo.ApiTestCase;
import com.pribezo.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ETServiceTest extends ApiTestCase {

    @Test
    public void theLauncherStartsItAndItLogsTheDevice() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(ETService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Flags 0, start id 1.
        Robolectric.buildService(ETService.class).create().startCommand(0, 1);

        waitFor(() -> server.loggedActions().contains("logDeviceId"));
    }

    @Test
    public void aSecondStartKeepsOneLoopAndDestroyEndsIt() throws Exception {
        long before = threads(ETService.class.getName());
        // Start ids 1 and 2 on one instance; a second start must not add another thread.
        ServiceController<ETService> service = Robolectric.buildService(ETService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(before + 1, threads(ETService.class.getName()));

        service.destroy();
        // Polled, because the thread may finish only after destroy() returns.
        waitFor(() -> threads(ETService.class.getName()) == before);
    }
}
