/*
 * Two font type constants, ordered as declared for any ordinal-based use.
 */
package jp.co.quavirel.AirTunerService;

public enum FontType {
	MARU_GOTHIC,
	KAKU_GOTHIC,
}
