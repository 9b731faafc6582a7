/*
 * Robolectric tests of what MainActivity sends on NativeToFlutter after launch, deep links and
 * push intents. Each test builds the activity with a chosen intent, registers the listener, runs
 * the main looper as needed and reads events by method name.
 */
package cn.mp365.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent deepLink(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Intent notificationTap(String pushContent) {
        return new Intent("push_message").putExtra("push_content", pushContent);
    }

    @Test
    public void startGivesFlutterAMessageWhenItListens() {
        FlutterSide flutter = new FlutterSide().listen();

        // The listener is registered only after setup(), yet the launch message still arrives as
        // exactly one event with text data.
        assertEquals(1, flutter.events.size());
        Map<String, Object> event = flutter.events.get(0);
        assertEquals("message", event.get("method"));
        assertTrue(event.get("data") instanceof String);
    }

    @Test
    public void deepLinkQueryOpensFlutterPageOnceFlutterListensAndOnNewIntent() {
        FlutterSide flutter = new FlutterSide(deepLink("cn.mp365.manage://open?page=order&id=7"));
        flutter.listen();
        // Right after listen the page is not sent yet; it comes only once the main looper clock
        // advances.
        assertTrue(flutter.data("openFlutterPage").isEmpty());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Query parameters arrive as strings, so id=7 is "7".
        assertEquals(Map.of("page", "order", "id", "7"), flutter.data("openFlutterPage").get(0));

        flutter.controller.newIntent(deepLink("cn.mp365.manage://open?page=cart&id=8"));
        // A second link through onNewIntent is sent without idling the looper.
        assertEquals(Map.of("page", "cart", "id", "8"), flutter.data("openFlutterPage").get(1));
    }

    @Test
    public void deepLinkWithoutQuerySendsNothing() {
        FlutterSide flutter = new FlutterSide(deepLink("cn.mp365.manage://open")).listen();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertTrue(flutter.data("openFlutterPage").isEmpty());
    }

    @Test
    public void redeliveredNotificationTapSendsPayloadMarkedOpenedAndBlankAsNull() {
        FlutterSide flutter = new FlutterSide().listen();
        flutter.controller.newIntent(notificationTap("{\"page\":\"order\",\"id\":7}"));
        flutter.controller.newIntent(notificationTap(" "));
        ShadowLooper.idleMainLooper();

        // id is compared through String.valueOf, so the check holds whatever number type parsing
        // gives.
        Map<?, ?> payload = (Map<?, ?>) flutter.data("pushMessage").get(0);
        assertEquals("order", payload.get("page"));
        assertEquals("7", String.valueOf(payload.get("id")));
        assertEquals(true, payload.get("opened"));
        // Blank push_content (" ") is sent as null data, not dropped.
        assertNull(flutter.data("pushMessage").get(1));
    }

    @Test
    public void pushBroadcastReachesFlutterAndMalformedJsonIsDropped() {
        FlutterSide flutter = new FlutterSide().listen();
        String pkg = flutter.activity.getPackageName();
        flutter.activity.sendBroadcast(new Intent("push_message").setPackage(pkg).putExtra("push_content", "{bad json"));
        flutter.activity.sendBroadcast(new Intent("push_message").setPackage(pkg).putExtra("push_content", "{\"n\":1.5}"));
        ShadowLooper.idleMainLooper();

        // The malformed broadcast yields no event; 1.5 stays a Double.
        assertEquals(1, flutter.data("pushMessage").size());
        assertEquals(Map.of("n", 1.5), flutter.data("pushMessage").get(0));
    }
}
