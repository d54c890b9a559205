package app.core.common.settings;

/**
 * Settings handed to DataCollectionConfig, which only stores them.
 */
public interface SettingsProvider {
}
