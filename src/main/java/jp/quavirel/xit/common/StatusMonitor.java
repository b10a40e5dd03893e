package jp.quavirel.xit.common;

/**
 * 状態監視(ATScreenActivity がフィールドとして持つだけで、メンバーは使われていない)
 */
public class StatusMonitor {
}
