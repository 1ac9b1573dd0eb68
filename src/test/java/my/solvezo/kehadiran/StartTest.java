package my.solvezo.kehadiran;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;

import com.google.android.gms.common.Feature;

import app.core.MissingFeatureException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {
    @Test
    public void startPicksSetupWorkspaceOrBaseSiteAndRestoresState() {
        MainActivity fresh = launch(null);
        assertEquals(View.VISIBLE, fresh.setupPanel.getVisibility());
        assertEquals("about:blank", loadedUrl(fresh));

        CookieManager.getInstance().setCookie("https://portal.example", "session=1");
        assertEquals("https://portal.example/kehadiran-kami", loadedUrl(launch(null)));

        MainActivity stored = launchWithWorkspace();
        assertEquals(View.GONE, stored.setupPanel.getVisibility());
        assertEquals(ATTENDANCE, loadedUrl(stored));

        // A recreated activity gets its history back instead of a new attendance load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().webView).pushEntryToHistory("https://acme.portal.example/riwayat");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("https://acme.portal.example/riwayat", restored.webView.getUrl());
    }

    @Test
    public void missingFeatureMessageNamesTheFeature() {
        assertTrue(new MissingFeatureException(new Feature("location", 2)).getMessage().contains("location"));
    }
}
