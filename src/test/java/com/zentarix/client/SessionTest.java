package com.zentarix.client;

import static org.junit.Assert.assertTrue;

import com.zentarix.client.ui.CamerasListController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Fixture {

    @Test
    public void goodCredentialsOpenTheCameraList() {
        CamerasListController list = login(LOGIN, PASSWORD);
        assertTrue(server.requests().toString(), server.requests().contains("GET /public/roster"));
    }
}
