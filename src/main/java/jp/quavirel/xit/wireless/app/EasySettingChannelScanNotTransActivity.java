/*
 * Reuses the channel scan activity unchanged under its own activity class.
 */
package jp.quavirel.xit.wireless.app;

public class EasySettingChannelScanNotTransActivity extends EasySettingChannelScanActivity {}
