/*
 * Robolectric tests of the methods Flutter invokes on the FlutterToNative channel, each driven
 * through FlutterSide.call, which returns the success value or "notImplemented". They check the
 * plain answer of toNativePage, the home intent that backDesktop starts, the fallback for the
 * device id, and unknown method names.
 */
package cn.mp365.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterToNativeTest {

    @Test
    public void toNativePageAnswersSuccess() {
        // A null param goes into the arguments as {param: null}.
        assertEquals("success", new FlutterSide().call("toNativePage", null));
    }

    @Test
    public void backDesktopStartsHome() {
        FlutterSide flutter = new FlutterSide();
        flutter.call("backDesktop", null);

        // Robolectric records the intents the activity starts, so the home intent can be read back
        // without any launcher being present.
        Intent home = shadowOf(flutter.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void deviceIdIsAndroidIdElseThePhoneNumberWithPhoneStatePermission() {
        FlutterSide flutter = new FlutterSide();
        Settings.Secure.putString(flutter.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", flutter.call("getDeviceUniqueId", null));

        Settings.Secure.putString(flutter.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        shadowOf(flutter.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) flutter.activity.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
        assertEquals("13800138000", flutter.call("getDeviceUniqueId", null));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", new FlutterSide().call("noSuchMethod", null));
    }
}
