/*
 * Drives FCM as a delivered message would: the intent given to the service must end as one
 * notification whose tap intent carries the message's fields to MainActivity. registerToken must
 * store the device token and get it onto the server. With an older token stored, the change must
 * not block the main thread even when the server never answers.
 */
package cz.dornetix.reflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.cnc.HttpClientProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import contentserver.ContentServer;

import cz.dornetix.login.LoginManager;

import data.AppSettings;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push message to notification and push token sync. */
@RunWith(RobolectricTestRunner.class)
public class FcmTest {

    @Before
    public void setUp() {
        // As App.onCreate: the server calls carry the login state.
        LoginManager.configure(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void articlePushPostsANotificationThatOpensTheArticle() {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("act", "3").putExtra("aid", "4711")
                .putExtra("ttl", "Breaking").putExtra("msg", "Read the story").putExtra("at", "Story title");
        // The intent reaches the service through startCommand, and the test then runs the main
        // thread until the notification appears.
        Robolectric.buildService(FCM.class, push).create().startCommand(0, 1);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(ScreenHost.runUntil(() -> shadowOf(manager).size() == 1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Read the story", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("act"));
        // The push carried aid as the text "4711", but the tap intent must hold it as an int.
        assertEquals(4711, open.getIntExtra("aid", 0));
        assertEquals("Story title", open.getStringExtra("at"));
    }

    @Test
    public void tokenIsRegisteredWhenNotificationsAreOn() throws Exception {
        ContentServer server = ScreenHost.startServer();
        FCM.registerToken(RuntimeEnvironment.getApplication());
        // Registration ends in the background, so the main thread is run until the app marks the
        // token as registered.
        assertTrue(ScreenHost.runUntil(AppSettings::isRegisteredOnServer));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, AppSettings.getPushToken());
        assertTrue(server.pushTokens().contains(token));
    }

    @Test
    public void aChangedTokenIsUnregisteredOffTheMainThread() throws Exception {
        AppSettings.savePushToken("an-older-token");
        // a server that takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is never accepted from, yet its backlog of 1 lets a connection open, so a
            // request sent there waits for a reply that never comes.
            System.setProperty(HttpClientProvider.CONTENT_SERVER, "http://127.0.0.1:" + silent.getLocalPort());
            FCM.registerToken(RuntimeEnvironment.getApplication());
            long start = System.currentTimeMillis();
            // Draining the main thread must return within 5 s, which fails if the unregister
            // request waits on the silent socket from the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // Points the host setting back at the server and waits out the background tasks, so no
        // request from this test outlives it.
        ScreenHost.startServer();
        assertTrue(ScreenHost.runUntilTasksEnd());
    }
}
