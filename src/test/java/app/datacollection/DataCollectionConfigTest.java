/*
 * Robolectric tests of how DataCollectionConfig picks its enabled flag. With nothing set it is
 * true; with no stored preference it takes the manifest meta-data value; a stored preference wins
 * over the manifest. Each test arranges these sources before constructing the config.
 */
package app.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionConfigTest {
    /**
     * The same key names both the manifest meta-data entry and the stored preference.
     */
    private static final String KEY = "firebase_data_collection_default_enabled";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void manifestSays(boolean enabled) {
        Bundle metaData = new Bundle();
        metaData.putBoolean(KEY, enabled);
        // Replaces the whole meta-data bundle in Robolectric's package info, so no other meta-data
        // entries remain for that test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void defaultsToEnabled() {
        assertTrue(new DataCollectionConfig(app, "app", null).isDataCollectionEnabled());
    }

    @Test
    public void manifestMetaDataIsReadWhenNothingIsStored() {
        manifestSays(false);
        assertFalse(new DataCollectionConfig(app, "app", null).isDataCollectionEnabled());
    }

    @Test
    public void storedPreferenceComesFirst() {
        manifestSays(false);
        // The file name ends in "app", the same name passed to the constructor, and the preference
        // is written to device-protected storage.
        app.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:app", 0).edit().putBoolean(KEY, true).commit();
        assertTrue(new DataCollectionConfig(app, "app", null).isDataCollectionEnabled());
    }
}
