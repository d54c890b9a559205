/*
 * Tests SharedApplication.loadSettings, which copies the "sexoffender_pref" preferences into
 * GlobalState's static fields. Each test writes values through a PrefsStore on that file, calls
 * loadSettings and checks GlobalState. GlobalState is static, so emptyStoreGetsTheEmergencyDefault
 * clears guardian1Save first to show that loadSettings sets it.
 */
package com.calvedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvedex.app.b.GlobalState;
import com.calvedex.app.b.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedApplication app;
    private PrefsStore prefs;

    @Before
    public void setUp() {
        app = (SharedApplication) RuntimeEnvironment.getApplication();
        prefs = new PrefsStore(app, "sexoffender_pref");
    }

    @Test
    public void storedPreferencesAreLoadedIntoGlobalState() {
        prefs.putString("sexoffender_pref_guardian_1_name", "엄마");
        prefs.putString("sexoffender_pref_guardian_1_tel_no", "01012345678");
        prefs.putString("sexoffender_pref_guardian_3_name", "아빠");
        prefs.putString("sexoffender_pref_guardian_3_tel_no", "01098765432");
        prefs.putBoolean("sexoffender_pref_guardian_2_save", true);
        // runState is stored and read back as the string "3", not as an int.
        prefs.putString("sexoffender_pref_run_state", "3");
        prefs.putInt("sexoffender_pref_func_run_time", 45);
        prefs.putInt("sexoffender_pref_siren_sound", 2);
        prefs.putInt("sexoffender_pref_shake_threshold", 5);

        app.loadSettings();

        assertEquals("엄마", GlobalState.guardian1Name);
        assertEquals("01012345678", GlobalState.guardian1TelNo);
        assertEquals("아빠", GlobalState.guardian3Name);
        assertEquals("01098765432", GlobalState.guardian3TelNo);
        // With guardian 1 entries stored, guardian1Save is not forced on; compare the empty-store
        // test, where it becomes true.
        assertEquals(false, GlobalState.guardian1Save);
        assertEquals(true, GlobalState.guardian2Save);
        assertEquals("3", GlobalState.runState);
        // Nothing was stored for userAgree, so it loads as "0".
        assertEquals("0", GlobalState.userAgree);
        assertEquals(45, GlobalState.timeIndex);
        // The one stored run time fills both timeIndex and funcRunTime.
        assertEquals(45, GlobalState.funcRunTime);
        assertEquals(R.raw.siren2, GlobalState.sirenSound);
        assertEquals(2, GlobalState.soundIndex);
        assertEquals(5, GlobalState.sensitivity);
        // Example: a stored sensitivity of 5 gives threshold = thresholdBase + 5 × thresholdStep.
        assertEquals(GlobalState.thresholdBase + GlobalState.thresholdStep * 5, GlobalState.threshold);
        assertEquals(GlobalState.threshold, GlobalState.screenWidth);
    }

    @Test
    public void sirenIndexSelectsTheSirenAndNormalisesTheIndex() {
        // Each row is {stored index, expected sound resource, expected index}. Stored 0 is raised
        // to 1 and picks siren1, while 1 to 3 map straight across.
        int[][] cases = {{0, R.raw.siren1, 1}, {1, R.raw.siren1, 1}, {2, R.raw.siren2, 2}, {3, R.raw.siren3, 3}};
        for (int[] c : cases) {
            prefs.putInt("sexoffender_pref_siren_sound", c[0]);
            app.loadSettings();
            assertEquals("stored " + c[0], c[1], GlobalState.sirenSound);
            assertEquals("stored " + c[0], c[2], GlobalState.soundIndex);
        }
    }

    @Test
    public void eachStoreKeepsToItsOwnFile() {
        // Creating a second store must not send later writes to its file.
        new PrefsStore(app, "other_pref");
        prefs.putString("sexoffender_pref_guardian_1_name", "엄마");
        assertEquals("엄마", app.getSharedPreferences("sexoffender_pref", 0).getString("sexoffender_pref_guardian_1_name", ""));
        assertEquals("", app.getSharedPreferences("other_pref", 0).getString("sexoffender_pref_guardian_1_name", ""));
    }

    @Test
    public void emptyStoreGetsTheEmergencyDefault() {
        GlobalState.guardian1Save = false;
        app.loadSettings();

        // With nothing stored, guardian 1 gets the emergency name and the number 112.
        assertEquals("긴급구조요청", GlobalState.guardian1Name);
        assertEquals("112", GlobalState.guardian1TelNo);
        assertTrue(GlobalState.guardian1Save);
        assertEquals(1, GlobalState.networkType);
        // With no sensitivity stored, threshold stays at thresholdBase.
        assertEquals(GlobalState.thresholdBase, GlobalState.threshold);
    }
}
