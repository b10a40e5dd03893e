/*
 * Caption layout choices: three full-segment screen sizes and two one-segment subtitle layouts.
 */
package jp.co.quavirel.AirTunerService;

public enum CaptionLayoutT {
	FullsegCaptionLayout960x540_16x9,
	FullsegCaptionLayout720x480_16x9,
	FullsegCaptionLayout720x480_4x3,
	OnesegSubtitleLayout12x4,
	OnesegSubtitleLayout16x3,
}
