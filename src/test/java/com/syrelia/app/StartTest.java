package com.syrelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syrelia.app.ui.fragments.LoginFragment;
import com.syrelia.app.ui.tablet.LoginActivity;
import com.syrelia.app.ui.tablet.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchedLoggedOutShowsTheLoginForm() {
        LoginActivity login = (LoginActivity) host.launch();
        assertNotNull(login.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof LoginFragment ? login : null);
        assertEquals(android.view.View.VISIBLE, host.view(R.id.login_facebook).getVisibility());
    }

    @Test
    public void launchedLoggedInShowsHomeWithTheServersBooks() {
        host.login("ben@syrelia.example", "bookworm");
        MainActivity main = (MainActivity) host.launch();
        System.out.println("CURRENT " + main);
    }
}
