/*
 * Checks sign-in against a stub posts server that is started before each test and stopped after
 * it: nobody is signed in at first, and after PostsTestSupport.signIn the stored user is the one
 * the server registered.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PostsServer;
import wwjdbmodel.UserDetail;

@RunWith(RobolectricTestRunner.class)
public class WwjLoginActivityTest {

    private PostsServer server;

    @Before
    public void setUp() throws Exception {
        server = PostsTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInStoresTheUserTheServerRegistered() throws Exception {
        assertNull(PostsTestSupport.appUtils().getUserDetail());

        UserDetail user = PostsTestSupport.signIn("Anna");

        // The server is new for each test, so the first registered user gets uid "1" and no
        // uploads yet.
        assertEquals("1", user.uid);
        assertEquals("0", user.uploads);
        assertEquals("1", PostsTestSupport.appUtils().getUserDetail().uid);
    }
}
