package com.synetia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.synetia.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pulsar.PulsarServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void onlineLoginOpensMain() {
        PulsarServer server = TestSupport.startServer("pulsar");
        Activity main = TestSupport.signIn("manager", "manager1");
        assertEquals(MainActivity.class, main.getClass());
        server.stop();
    }
}
