/*
 * Checks the device list screen with the gateway on. It opens DeviceActivity, waits for one row
 * per controller and compares each row's text. It then replaces the device's controllers and pulls
 * to refresh. Last, it sets the device to refuse the exchange, expecting an error toast while the
 * last list stays.
 */
package com.weltenex.controldeacceso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class DevicesTest extends AppTestBase {

    @Test
    public void listsControllersAndRefreshes() throws Exception {
        setGateway(true);
        startApp();
        // default controllers: "1,2,A" (enabled temperature sensor) and "0,0,B" (disabled)
        DeviceActivity screen = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.linearDevices);
        // Rows arrive asynchronously, so the test polls up to 5 s for the expected count instead
        // of asserting at once.
        waitUntil(() -> list.getChildCount() == 2, 5000);
        assertEquals("1. " + app.getString(R.string.disp_temp) + " - A", row(list, 0));
        // The disabled controller "0,0,B" shows only its position and a dash, with no type or
        // letter.
        assertEquals("2. -", row(list, 1));
        // Loading the list takes a single "S" request to the device.
        assertEquals("S", device.lastReceived());

        // After the device's controller list is replaced, only a pull to refresh makes the screen
        // show "1,0,C" as one row of the buttons type.
        device.controllers.clear();
        device.controllers.add("1,0,C");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.refreshDevices);
        pull(swipe);
        waitUntil(() -> list.getChildCount() == 1, 5000);
        assertEquals("1. " + app.getString(R.string.disp_botones) + " - C", row(list, 0));
        assertFalse(swipe.isRefreshing());

        // a failed exchange shows its error and stops the spinner; the list stays
        device.menuOpen = true;
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing(), 5000);
        assertEquals(app.getString(R.string.error_on_menu), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
    }

    /**
     * Each row is a TextView added in order, so child i is the i-th controller.
     */
    private static String row(LinearLayout list, int i) {
        return ((TextView) list.getChildAt(i)).getText().toString();
    }
}
