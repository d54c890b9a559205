package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.core.common.settings.SettingsProvider;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the data-collection flag once, from stored preferences, else manifest meta-data, else
 * true.
 */
public class DataCollectionConfig {
  private static final String DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_META_DATA_KEY =
      "firebase_data_collection_default_enabled";

  private final AtomicBoolean dataCollectionEnabled;
  private final Context appContext;
  private final SharedPreferences preferences;
  private final SettingsProvider settings;

  public DataCollectionConfig(Context context, String name, SettingsProvider settings) {
    this.appContext = storageContext(context);
    this.preferences =
        appContext.getSharedPreferences("com.google.firebase.common.prefs:" + name, Context.MODE_PRIVATE);
    this.settings = settings;
    // The flag is read once here, so later changes to the stored preference or the manifest do not
    // reach this instance.
    this.dataCollectionEnabled = new AtomicBoolean(readDefaultEnabledFlag());
  }

  // From API 24 on, uses device-protected storage unless the context already is.
  private static Context storageContext(Context context) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ContextCompat.isDeviceProtectedStorage(context)
        ? ContextCompat.createDeviceProtectedStorageContext(context)
        : context;
  }

  /**
   * Reads the value for data collection enabled flag. The order of operation is: 1st Attempt to
   * read from shared prefs storage 2nd Attempt to fetch metadata contained in the manifest file 3rd
   * Default to TRUE
   *
   * @return Returns default value for the stored instance of this flag
   */
  private boolean readDefaultEnabledFlag() {
    // A stored preference takes precedence over the manifest meta-data.
    if (preferences.contains("firebase_data_collection_default_enabled")) {
      return preferences.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_META_DATA_KEY, true);
    }
    try {
      PackageManager packageManager = appContext.getPackageManager();
      // A null PackageManager skips the manifest lookup and the method returns true.
      if (packageManager != null) {
        ApplicationInfo applicationInfo =
            packageManager.getApplicationInfo(appContext.getPackageName(), 128);
        // Missing application info, missing meta-data or a missing key all fall through to true.
        if (applicationInfo != null
            && applicationInfo.metaData != null
            && applicationInfo
                .metaData
                .containsKey(DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_META_DATA_KEY)) {
          return applicationInfo.metaData.getBoolean(
              DATA_COLLECTION_DEFAULT_ENABLED_MANIFEST_META_DATA_KEY);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Fall through to the default.
    }
    return true;
  }

  public boolean isDataCollectionEnabled() {
    // Nothing in this class writes the flag after the constructor, so every call returns that
    // first value.
    return dataCollectionEnabled.get();
  }
}
