package jp.quavirel.xit.wireless.app;

/**
 * The name most callers use for FeatureFlags: the same class, sharing its static state.
 */
public class DeviceModeConfig extends FeatureFlags {
}
