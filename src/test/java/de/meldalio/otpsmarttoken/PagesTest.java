/*
 * Opens the info, data-security and imprint pages from Main, Settings and Activation, and checks
 * the asset HTML each WebView loads in English and German. Each page's back arrow is then tapped.
 * A shadow of Activity records the intent given to navigateUpTo and finishes the page, so Phone's
 * settle step removes it and resumes the screen below. The recorded intent shows which parent the
 * page named.
 */
package de.meldalio.otpsmarttoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** J10: the info, data-security and imprint pages, their language and their back arrows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagesTest.ShadowUpActivity.class)
public class PagesTest {

    /**
     * The activity manager's part of "up", which Robolectric lacks: the screen is finished, so
     * its parent below it (or, with the parent not in the task, the screen below) comes back.
     */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * Static, so it holds the last up intent across instances; each assertion reads it right
         * after its own up tap.
         */
        static Intent up;
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // A finishing activity is what Phone's settle step looks for in order to pop it and
            // resume the screen below.
            activity.finish();
            return true;
        }
    }

    /** Taps the back arrow of the page's action bar. */
    private static Activity up(Phone phone) {
        ((ViewGroup) phone.top().getActionBar().getCustomView()).getChildAt(0).performClick();
        // The tap is on the first child of the action bar's custom view; settle then pops the
        // finished page.
        phone.settle();
        return phone.top();
    }

    private static String page(Phone phone) {
        // The URL Robolectric's WebView shadow recorded from the page's last load.
        return shadowOf((WebView) phone.view(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void pagesFromMainAndSettingsShowTheirTextAndGoUp() {
        Phone phone = new Phone();
        phone.activate("1234", "12345678");
        phone.menu(R.id.menu_info);
        assertTrue(phone.text(R.id.txtAGB).startsWith("Terms of use"));
        assertTrue(up(phone) instanceof MainActivity);
        phone.click(R.id.ivDataSec);
        assertEquals("file:///android_asset/datasec/DataSecurity_V1.5_EN.html", page(phone));
        assertTrue(up(phone) instanceof MainActivity);
        phone.menu(R.id.menu_settings);
        phone.click(R.id.ivImprintSettings);
        assertEquals("file:///android_asset/datasec/Impr_V1.1_HA_V1.2_EN.html", page(phone));
        assertTrue(up(phone) instanceof SettingsActivity);
        // The imprint page names SettingsActivity as its parent.
        assertEquals(SettingsActivity.class.getName(), ShadowUpActivity.up.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de")
    public void germanPagesFromActivation() {
        Phone phone = new Phone();
        phone.launch();
        phone.click(R.id.ivDataSec);
        assertEquals("file:///android_asset/datasec/DataSecurity_V1.5.html", page(phone));
        assertTrue(up(phone) instanceof ActivationActivity);
        // The page names MainActivity as its parent even when opened from Activation, yet
        // finishing it uncovers Activation, which is what lies below.
        assertEquals(MainActivity.class.getName(), ShadowUpActivity.up.getComponent().getClassName());
        phone.click(R.id.ivImprint);
        assertEquals("file:///android_asset/datasec/Impr_V1.1_HA_V1.2.html", page(phone));
        assertTrue(up(phone) instanceof ActivationActivity);
        // The info page is opened by intent here; under the de qualifier its terms text begins in
        // German.
        phone.open(new Intent(Phone.app(), InfoActivity.class));
        assertTrue(phone.text(R.id.txtAGB).startsWith("Nutzungsbedingungen"));
    }
}
