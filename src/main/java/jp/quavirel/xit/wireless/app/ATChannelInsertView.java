/*
 * Shows an overlay with channel or recorded-content details: a title, a channel label, a time
 * range, a logo and a progress indicator. rebuildViews must run first, because it inflates the
 * primary copy of the layout and, in dual mode, a secondary copy; updateLayout and showChannel
 * both read primaryView. updateLayout scales the text so it fits the given size. showChannel
 * decides whether the content changed and then fades the primary view or slides the secondary one
 * in. When the slide ends, onAnimationEnd calls finishTransition, which rebinds the primary view,
 * hides the secondary one and fades in the progress indicator.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Messenger;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.JstDateUtils;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;
import jp.quavirel.xit.common.TunerServiceManager;

public class ATChannelInsertView extends FrameLayout implements Animation.AnimationListener {
	
	/**
	 * The slide animation running on the secondary view, kept so a new slide can cancel one that
	 * has not ended yet.
	 */
	private AnimationSet animationSet;
	/**
	 * The channel last passed to showChannel or setCurrentChannel. It is used to detect a change,
	 * to rebind the primary view in resetPrimary and to filter logo replies in applyLogo.
	 */
	private ChannelData currentChannel = null;
	/**
	 * Display title of the recorded or preview content last shown in single-view mode, compared on
	 * the next showChannel call.
	 */
	private String lastPlaydataId = null;
	
	private View primaryView = null;
	private View secondaryView = null;
	
	/**
	 * Durations are in milliseconds: 400 for fades and slides, 200 for fading out, 3000 for the
	 * progress indicator fade.
	 */
	private int fadeDuration = 400;
	private int fadeOutDuration = 200;
	private int progressDuration = 3000;
	
	/**
	 * The same value must hold across rebuildViews, updateLayout and showChannel, because
	 * secondaryView is inflated only when this is true.
	 */
	private boolean dualViewEnabled = false;
	
	private Context context;
	
	public ATChannelInsertView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
	}

	/**
	 * Picks base sp sizes from the screen class and orientation and converts them to pixels. The
	 * time and title text share 55% of the height and the channel text gets 45%. If a time line
	 * plus two title lines, or the 21-character sample title, does not fit, the sizes shrink. For
	 * example, with height 400, width 1280, mergin 160 and 1 dp = 1 px, the time area is 220 - 42
	 * = 178, the channel area is 180 - 30 = 150 and the title width is 1280 - 320 - 40 = 920.
	 */
	public void updateLayout(int width, int height) {
		boolean isLargeScreen = ScreenUtils.isLargeScreen(context);
		boolean isLandscape = ScreenUtils.isLandscape(context);
		
		int textSizeTitle;
		int textSizeChannel;
		int textSizeTime;
		// Only the small-screen portrait case leaves mergin at 0, so its title gets no side
		// padding.
		int mergin = 0;
		
		if (isLargeScreen) {
			if (isLandscape) {
				textSizeTime = 24;
				textSizeChannel = 24;
				textSizeTitle = 30;
				mergin = 160;
			} else {
				textSizeTime = 20;
				textSizeChannel = 20;
				textSizeTitle = 24;
				mergin = 40;
			}
		} else {
			if (isLandscape) {
				textSizeTime = 20;
				textSizeChannel = 20;
				textSizeTitle = 24;
				mergin = 40;
			} else {
				textSizeTime = 20;
				textSizeChannel = 20;
				textSizeTitle = 24;
			}
		}
		textSizeTime = ScreenUtils.spToPx(context, textSizeTime);
		textSizeChannel = ScreenUtils.spToPx(context, textSizeChannel);
		textSizeTitle = ScreenUtils.spToPx(context, textSizeTitle);

		// テキストエリア、描画用
		Paint paint = new Paint();
		// Measuring with the same typeface the text views use keeps the fitted sizes true to what
		// is drawn.
		Typeface typeface = FontLoader.getTypeface(context, context.getResources().getAssets());
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
		
		// テキストエリアのサイズ
		int heightTimeArea = height * 55 / 100
								- ScreenUtils.dpToPx(context, 20)
								- ScreenUtils.dpToPx(context, 20)
								- ScreenUtils.dpToPx(context, 2);
		int heightChannelStringArea = height * 45 / 100
										- ScreenUtils.dpToPx(context, 20)
										- ScreenUtils.dpToPx(context, 10);

		// マージンを考慮してタイトル表示横幅を算出
		int widthTitleStr = width - mergin * 2 - ScreenUtils.dpToPx(context, 20) * 2;
		
		int runtimeTextSizeTime = textSizeTime;
		int runtimeTextSizeTitle = textSizeTitle;
		int runtimeTextSizeChannel;
		
		// タイトルとサブタイトルの2段組状態で入り切るか
		if (heightTimeArea < (getTextHeight(runtimeTextSizeTime, paint) + (getTextHeight(runtimeTextSizeTitle, paint) * 2))
							|| getTextWidth("あああああああああああああああああああああ", runtimeTextSizeTitle, paint) > widthTitleStr )	{
			// 入らない場合、テキストサイズを変更して算出しなおす
			runtimeTextSizeTime = fitTextHeight(runtimeTextSizeTime, (int) (28.0f * heightTimeArea / 100.0f), paint);
			runtimeTextSizeTitle = fitTextSize("あああああああああああああああああああああ", 
												runtimeTextSizeTitle, 
												(int) (heightTimeArea * 35.0f / 100.0f), 
												widthTitleStr, 
												paint);
			
			// Keeps the time text no larger than the fitted title text.
			if (runtimeTextSizeTime > runtimeTextSizeTitle) {
				runtimeTextSizeTime = runtimeTextSizeTitle;
				runtimeTextSizeTitle = runtimeTextSizeTime;
			}
		}
		
		// Leaves 50 dp for the progress indicator. If the channel text does not fit in the rest,
		// the indicator shrinks to a square 45% of the area's height, and the channel text is
		// fitted to 31% of the area and capped at the time size.
		if (heightChannelStringArea - ScreenUtils.dpToPx(context, 50) < getTextHeight(textSizeChannel, paint)) {
			View progressView = primaryView.findViewById(R.id.chinsert_progressBar);
			if (progressView != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressView.getLayoutParams();
				lp.height = lp.width = (int) (45.0f * heightChannelStringArea / 100.0f);
				lp.topMargin = ScreenUtils.dpToPx(context, 2);
				progressView.setLayoutParams(lp);
			}
		
			runtimeTextSizeChannel = fitTextHeight(textSizeChannel, (int) (heightChannelStringArea * 31.0f / 100.0f), paint);
			
			if (runtimeTextSizeChannel > runtimeTextSizeTime) {
				runtimeTextSizeChannel = runtimeTextSizeTime;
			}
			
		} else {
			// When the channel text fits, the indicator keeps a fixed 50 dp square with an 8 dp
			// top margin.
			View progressView = primaryView.findViewById(R.id.chinsert_progressBar);
			if (progressView != null) {
				int dpa = ScreenUtils.dpToPx(context, 50);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) progressView.getLayoutParams();
				lp.width = dpa;
				lp.height = dpa;
				lp.topMargin = ScreenUtils.dpToPx(context, 8);
				progressView.setLayoutParams(lp);
			}
			runtimeTextSizeChannel = textSizeChannel;
		}
		
		applyTextSizes(primaryView, runtimeTextSizeTime, runtimeTextSizeTitle, runtimeTextSizeChannel, mergin);
		if (dualViewEnabled) {
			// The secondary view gets the same sizes so a slide between the two does not change
			// the text size.
			applyTextSizes(secondaryView, runtimeTextSizeTime, runtimeTextSizeTitle, runtimeTextSizeChannel, mergin);
		}

		// チャンネル情報インサートのサイズ設定
		ViewGroup.LayoutParams lp1 = getLayoutParams();
		// Copies the current layout params, so the view must already have params from its parent
		// before this runs.
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams( lp1 );
		lp2.width = width;
		lp2.height = height;
		setLayoutParams(lp2);
	}
	
	
	/**
	 * テキストの高さを計算する
	 */
	private int getTextHeight(int textSize, Paint paint) {
		// Sets the shared paint's text size as a side effect. Ascent is negative in font metrics,
		// so absolute values are summed and rounded up.
		paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int)Math.ceil(Math.abs(fm.ascent) 
        							+ Math.abs(fm.descent) 
        							+ Math.abs(fm.leading) );
	}
	/**
	 * テキストの幅を計算する
	 */
	private int getTextWidth(String text, int textSize, Paint paint) {
		paint.setTextSize(textSize);
		// Rounds the measured width to the nearest pixel.
		return (int)(paint.measureText(text)+ 0.5);
	}
	/**
	 * エリアの高さに収まるテキストの大きさを算出する
	 */
	private int fitTextHeight(int textSize, int height, Paint paint) {
		// Tries sizes from the start value downward in steps of 2 and returns the first whose line
		// height fits. A start of 33 tries 33, 31 and so on down to 3, then returns 2 if none
		// fits.
		for (int t = textSize; t > 2; t -=2) {
			paint.setTextSize(t);
	        Paint.FontMetrics fm = paint.getFontMetrics();
	        int textHeight = (int)Math.ceil(Math.abs(fm.ascent) 
										      + Math.abs(fm.descent) 
										      + Math.abs(fm.leading) );
	        if (height >= textHeight) return t;
		}
		return 2;
	}
	/**
	 * テキストエリアの横幅に収まるテキストの大きさを算出する
	 */
	private int fitTextSize(String text, int textSize, int height, int width, Paint paint) {
		boolean flagHeight;
		boolean flagWidth;
		// Steps down like fitTextHeight, but a size must fit both the height and the measured
		// width of the text. The floor is again 2.
		for (int t = textSize; t > 2; t -=2) {
			paint.setTextSize(t);
	        Paint.FontMetrics fm = paint.getFontMetrics();
	        int textHeight = (int)Math.ceil(Math.abs(fm.ascent) 
	        									+ Math.abs(fm.descent) 
	        									+ Math.abs(fm.leading) );
			flagHeight = (height >= textHeight) ? true : false;			

			flagWidth = (width >= (paint.measureText(text))) ? true : false;
			
			if (flagHeight && flagWidth) return t;
		}
		return 2;
	}
	
	/**
	 * Sizes are set in pixels because the callers already converted them from sp, so they are not
	 * scaled a second time. Only the title gets the side padding.
	 */
	private void applyTextSizes(View baseView, int timeSize, int titleSize, int channelSize, int margin) {

		TextView providerTextView = (TextView) baseView.findViewById(R.id.chinsert_title_text);
		if (providerTextView != null) {
			providerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
			
			providerTextView.setPadding(margin, 0, margin, 0);
		}

		TextView channelTextView = (TextView) baseView.findViewById(R.id.chinsert_channel_text);
		if (channelTextView != null) {
			channelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, channelSize);
		}
		
		TextView startDateTextView = (TextView) baseView.findViewById(R.id.chinsert_time_text);
		if (startDateTextView != null) {
			startDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeSize);
		}
	}
	
	/*
	 * add views for primary and secondary display
	 */
	public void rebuildViews() {
		
		// Clears the old children so repeated calls do not stack copies of the layout.
		this.removeAllViews();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the layout root's own layout_ attributes are not applied.
		primaryView = inflater.inflate(R.layout.view_channel_insert, null);
		this.addView(primaryView);
		applyTypeface(context, primaryView);
		
		if (dualViewEnabled) {
			secondaryView = inflater.inflate(R.layout.view_channel_insert, null);
			this.addView(secondaryView);
			// The progress indicator is only ever shown on the primary view by showProgress, so
			// the secondary copy hides it.
			View progressView = secondaryView.findViewById(R.id.chinsert_progressBar);
			if (progressView != null) progressView.setVisibility(View.INVISIBLE);
			
			applyTypeface(context, secondaryView);
		}
	}
	
	private void applyTypeface(Context context, View baseView) {
		Typeface typeface = FontLoader.getTypeface(context, getResources().getAssets());
		if (typeface != null) {
			
			TextView providerTextView = (TextView) baseView.findViewById(R.id.chinsert_title_text);
			if (providerTextView != null) {
				providerTextView.setTypeface(typeface);
			}
			
			TextView channelTextView = (TextView) baseView.findViewById(R.id.chinsert_channel_text);
			if (channelTextView != null) {
				channelTextView.setTypeface(typeface);
			}

			TextView startDateTextView = (TextView) baseView.findViewById(R.id.chinsert_time_text);
			if (startDateTextView != null) {
				startDateTextView.setTypeface(typeface);
			}
		}
	}
	
	
	/**
	 * In recording mode or with a preview, the current content replaces the channel, even when the
	 * channel is null. With a null channel in live mode, the fields keep their earlier text.
	 */
	private void bindChannel(ChannelData channel, View baseView) {
		
		if (PlaybackMode.isRecordingMode() || CurrentContent.hasPreview()) {
			setPlaydata(baseView);
			return;
		}
		
		if (channel == null) {
			return;
		}

		/* title */
		TextView providerTextView = (TextView) baseView.findViewById(R.id.chinsert_title_text);
		if (providerTextView != null) {
			// A title over 20 characters gets a single line break at index 20. For example, 25
			// characters become 20, then a newline, then 5.
			String title = channel.getUserData();
			if (title != null) {
				// 特殊処理を行う
				StringBuilder builder = new StringBuilder(title);
				// 字数が限界に達した場合、改行を挿入する
				int placeWithBr = builder.length() > 20 ? 20 : -1;
				if (placeWithBr != -1) {
					builder.insert(placeWithBr, "\n");
				}
				providerTextView.setText(builder);
			} else {
				providerTextView.setText("");
			}
		}
		
        /* channel */
		TextView channelTextView = (TextView) baseView.findViewById(R.id.chinsert_channel_text);
		if (channelTextView != null) {
			// Broadcast types 0, 1 and 2 get a label prefix. Any other value leaves the prefix
			// empty, so the text then starts with a space.
			if (DeviceModeConfig.isNotMode13()) {
				String broadcastTypeStr = "";
		        switch(channel.getBroadcastType()) {
		        case 0:
		        	broadcastTypeStr = context.getString(R.string.label_general_broadcast_type_td);
		        	break;
		        case 1:
		        	broadcastTypeStr = context.getString(R.string.label_general_broadcast_type_bs);
		        	break;
		        case 2:
		        	broadcastTypeStr = context.getString(R.string.label_general_broadcast_type_cs);
		        	break;
		        }
				
				channelTextView.setText(broadcastTypeStr + " " + channel.getChannelNumber() + " " + channel.getChannelName());
			} else {
				channelTextView.setText(channel.getChannelNumber() + " " + channel.getChannelName());
			}
		}
		
		/* time */
		TextView startDateTextView = (TextView) baseView.findViewById(R.id.chinsert_time_text);
		if (startDateTextView != null) {
			// Both indices are taken as seconds and scaled to milliseconds. When both are 0 there
			// is no time range, so the field is blanked.
			long start = channel.getDisplayIndex() * 1000l;
			long stop = channel.getDisplaySubIndex() * 1000l;
			if (start == 0l && stop == 0l) {
				startDateTextView.setText("");
			} else {
				startDateTextView.setText(JstDateUtils.formatTimeRange(start, stop));
			}
		}
	}
	
	/**
	 * Fills the three text fields from CurrentContent, blanks the time and then requests a logo.
	 * The logo needs a broadcast type and a service id.
	 */
	private void setPlaydata(View baseView) {
		
		// 録画タイトル
		TextView titleTextView = (TextView) baseView.findViewById(R.id.chinsert_title_text);
		if (titleTextView != null) {
			String title = CurrentContent.getDisplayName();
			if (title != null) {
				
				// 特殊処理を行う
				StringBuilder builder = new StringBuilder(title);
				// 字数が限界に達した場合、改行を挿入する
				int placeWithBr = builder.length() > 20 ? 20 : -1;
				if (placeWithBr != -1) {
					builder.insert(placeWithBr, "\n");
				}
				titleTextView.setText(builder);
			} else {
				titleTextView.setText("");
			}
		}
		
		TextView channelTextView = (TextView) baseView.findViewById(R.id.chinsert_channel_text);
		if (channelTextView != null) {
			channelTextView.setText(CurrentContent.getDisplayLabel());
		}

		// 時間の表示領域は、空にする
		TextView timeTextView = (TextView) baseView.findViewById(R.id.chinsert_time_text);
		if (timeTextView != null) {
			timeTextView.setText("");
		}
		
		// channel id
		int serviceId = CurrentContent.getDisplayState();
		int broadcastType = CurrentContent.getDisplayTableId();
		
		// If either value is -1, both are derived from the content's channel id string: first from
		// stored channel data, otherwise parsed from the string itself. A null id stops here with
		// a warning and no logo request.
		if (broadcastType == -1 || serviceId == -1) {
            String channelId = CurrentContent.getDisplayGenre();
            if (channelId == null) {
            	LogHelper.logWarn("logo", "channelId == null");
            	return;
            }
            
            ChannelData channelData = new ChannelData();
            if (channelData.loadByChannelId(baseView.getContext(), channelId)) {
            	broadcastType = channelData.getBroadcastType();
            	serviceId = channelData.getServiceId();
            } else {
            	broadcastType = ChannelData.getBroadcastTypeCode(channelId);
            	serviceId = ChannelData.parseLastHex4(channelId);
            }
		}
		
		// Alternate-source content asks the tuner service for the logo through a parcel message;
		// other content uses TunerCommands.requestLogo.
		if(CurrentContent.isAlternateSource() == true) {
			LogHelper.logWarn("logo", "GET_LOGO copy broadcastType = " + broadcastType + ", serviceId = " + serviceId);
			TunerServiceManager.getInstance().sendMessageWithParcel(
					(Messenger) null, 13016, broadcastType, serviceId, (Object) null, (String) null, (Parcelable) null);
		} else {
			LogHelper.logWarn("logo", "GET_LOGO record broadcastType = " + broadcastType + ", serviceId = " + serviceId);
			TunerCommands.requestLogo(null, broadcastType, serviceId);
		}
	}

	
	/**
	 * Show specified channel using specified transition
	 */
	public boolean showChannel(ChannelData channel, int transition) {
		boolean changed = false;
		if(dualViewEnabled ) {
			
			ChannelData previousChannel = currentChannel;
			changed = previousChannel == null || !previousChannel.getChannelId().equals(channel.getChannelId());
			currentChannel = channel;
			if (changed) {
				if (getVisibility() != View.VISIBLE) {
					// to the initial state where channel insert does not appear
					primaryView.setVisibility(INVISIBLE); 
					secondaryView.setVisibility(INVISIBLE); 
					if (transition == 0) {
						fadeInChannel(channel);
					} else {
						switchChannel(channel, getChannelTransitionAngle(previousChannel, currentChannel));
					}
				} else {
					// Primary Viewが表示されている場合
					if (transition == 0) {
						fadeInPrimary(channel);
					} else {
						slideInSecondary(channel, getChannelTransitionAngle(previousChannel, currentChannel));
					}
				}
			} else {
				// The same channel is only shown again if the insert was hidden, here without
				// animation.
				if (getVisibility() != View.VISIBLE) {
					// to the initial state where channel insert does not appear
					primaryView.setVisibility(INVISIBLE); 
					secondaryView.setVisibility(INVISIBLE); 
					fadeInChannel(channel);
				}
			}
		} else {
			if (PlaybackMode.isRecordingMode() || CurrentContent.hasPreview()) {
				// A null previous id or a null current title counts as a change every time.
				changed = lastPlaydataId == null || CurrentContent.getDisplayTitle() == null || !lastPlaydataId.equals(CurrentContent.getDisplayTitle());
				lastPlaydataId = CurrentContent.getDisplayTitle();
				// Clearing currentChannel makes the next live channel always count as changed.
				currentChannel = null;
			} else {
				changed = currentChannel == null || !currentChannel.getChannelId().equals(channel.getChannelId());
				currentChannel = channel;
				lastPlaydataId = null;
			}

			if (changed) {
				fadeInPrimary(channel);
			} else {
				if (getVisibility() != View.VISIBLE) {
					fadeInPrimary(channel);
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Set specified channel to be the current one
	 */
	public void setCurrentChannel(ChannelData channel) {
		currentChannel = channel;
	}
	
	/**
	 * Get channel transition angle, in degrees.
	 */
	private int getChannelTransitionAngle(ChannelData previousChannel, ChannelData currentChannel) {
		// not to assume if anything is null
		if (previousChannel == null || currentChannel == null) {
			// With nothing to compare, the view slides in from the right.
			return 180;
		}

		// direction depends on digital broadcast type
		int previousBroadcastType = previousChannel.getBroadcastType();
		int currentBroadcastType  = currentChannel.getBroadcastType();
		if (previousBroadcastType != currentBroadcastType) {
			return previousBroadcastType < currentBroadcastType ? 270 : 90;
		}
		
		// direction depends on numeric channel number
		int previousChannelNr = previousChannel.getChannelNr();
		int currentChannelNr  = currentChannel.getChannelNr();
		if (previousChannelNr != currentChannelNr) {
			return previousChannelNr < currentChannelNr ? 180 : 0;
		}
		
		// direction depends on numeric channel number extension
		String previousChannelNumber = previousChannel.getChannelNumber();
		String currentChannelNumber  = currentChannel.getChannelNumber();
		int minusIndex = previousChannelNumber.indexOf("-");
		// The extension is the integer after the first "-". "101-2" gives 2, while "101" and
		// "101-" give 0.
		int previousChannelNrExt = minusIndex == -1 ? 0 : minusIndex + 1 < previousChannelNumber.length() ? Integer.parseInt(previousChannelNumber.substring(minusIndex + 1)) : 0;
		minusIndex = currentChannelNumber.indexOf("-");
		int currentChannelNrExt = minusIndex == -1 ? 0 : minusIndex + 1 < currentChannelNumber.length() ? Integer.parseInt(currentChannelNumber.substring(minusIndex + 1)) : 0;
		
		return previousChannelNrExt < currentChannelNrExt ? 180 : 0;
	}
	
	/**
	 * Request channel insert fading using view animations
	 */
	public void fadeOut() {

		// The fade is started on the whole insert only when it is visible. Visibility is set to
		// INVISIBLE right away in either case, so later visibility checks see it as hidden at
		// once.
		if (getVisibility() == View.VISIBLE) {

			primaryView.clearAnimation();
			
			AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(fadeOutDuration);
			this.startAnimation(fadeAnimation);
			
		}
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clear channel holding in channel insert, and remove it from view
	 */
	public void clearChannel() {
		// set visibility
		setVisibility(View.INVISIBLE);
		currentChannel = null;
	}
	
	// apply logo
	public void applyLogo(int broadcastType, int serviceId, byte[] logoData) {
		// The logo is applied only if it matches the current channel's broadcast type and service
		// id. It is ignored while currentChannel is null, when decoding fails or when the primary
		// layout has no logo view.
		if (currentChannel == null) return;
		if (currentChannel.getBroadcastType() != broadcastType || currentChannel.getServiceId() != serviceId) return;
		
		Bitmap logoBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
		if (logoBitmap == null) return;

		ImageView logoView = (ImageView) primaryView.findViewById(R.id.logo_image);
		if (logoView == null) return;
		
		logoView.setImageBitmap(logoBitmap);
	}
	
	/**
	 * Fade in channel specified as parameter
	 */
	private void fadeInChannel(ChannelData channel) {
			
		// set channel data
		bindChannel(channel, primaryView);

		// stop any animations
		primaryView.clearAnimation();
		
		// set visibility
		primaryView.setVisibility(VISIBLE);
		setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Switch to channel specified as parameter immediately
	 */
	private void switchChannel(ChannelData channel, int slideTransitionAngle) {
		primaryView.setVisibility(View.INVISIBLE);
		
		// apply channel
		bindChannel(channel, primaryView);

		// slide to secondary view
		slideInSecondary(channel, slideTransitionAngle);
	}
	
	/**
	 * Fade in channel specified as parameter using fade animation on primary view
	 */
	private void fadeInPrimary(ChannelData channel) {
		
		AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(fadeDuration);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				showProgress();
			}
		});
		
		// hide view for clear view first
		View progressView = primaryView.findViewById(R.id.chinsert_progressBar);
		progressView.setVisibility(View.INVISIBLE);
		View timeView = primaryView.findViewById(R.id.chinsert_time_text);
		timeView.setVisibility(View.INVISIBLE);
		View titleView = primaryView.findViewById(R.id.chinsert_title_text);
		titleView.setVisibility(View.INVISIBLE);
		View separatorView = primaryView.findViewById(R.id.chinsert_separator);
		separatorView.setVisibility(View.INVISIBLE);
		View channelView = primaryView.findViewById(R.id.chinsert_channel_text);
		channelView.setVisibility(View.INVISIBLE);
		ImageView logoView = (ImageView) primaryView.findViewById(R.id.logo_image);
		// Clearing the logo keeps the previous channel's logo off screen until a matching one
		// arrives through applyLogo.
		logoView.setImageBitmap(null);
		
		// apply new data
		bindChannel(channel, primaryView);
		
		// no animations
		timeView.clearAnimation();
		titleView.clearAnimation();
		separatorView.clearAnimation();
		channelView.clearAnimation();
		
		// start show animation
		timeView.startAnimation(showAnimation);
		titleView.startAnimation(showAnimation);
		separatorView.startAnimation(showAnimation);
		channelView.startAnimation(showAnimation);
		
		// set visibility
		timeView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		separatorView.setVisibility(View.VISIBLE);
		channelView.setVisibility(View.VISIBLE);
		
		primaryView.setVisibility(VISIBLE);
		setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Slide in channel specified as parameter using slide animation on secondary view
	 */
	private void slideInSecondary(ChannelData channel, int slideTransitionAngle) {
		
		// if animation is not finished yet, remove
		if (animationSet != null) {
			boolean started = animationSet.hasStarted();
			boolean ended = animationSet.hasEnded();
			if (started && ! ended) {
				animationSet.cancel();
				
				finishTransition();
			}
		}
		
		// apply channel
		bindChannel(channel, secondaryView);

		// animation start position and time
		float xFrom;
		float yFrom;
		int width = getWidth();
		int height = getHeight();
		
		// The start offset is the full width or height, so the view travels exactly one
		// view-length to its place.
		if (slideTransitionAngle == 90) {
			xFrom = 0.0f;
			yFrom = height;
		} else if (slideTransitionAngle == 180) {
			xFrom = width;
			yFrom = 0.0f;
		} else if (slideTransitionAngle == 270) {
			xFrom = 0.0f;
			yFrom = -height;
		} else {
			xFrom = -width;
			yFrom = 0.0f;
		}
		
		// create new animation
		animationSet = new AnimationSet(true);
		
		// translation animation
		TranslateAnimation slideAnimation = new TranslateAnimation(xFrom, 0, yFrom, 0);
		slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		// slow show-up
		AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f);
		// The text fades in over twice the slide time, 800 ms against 400 ms with the default
		// values.
		showAnimation.setDuration(fadeDuration * 2);

		// hide view for clear view first
		View timeView = secondaryView.findViewById(R.id.chinsert_time_text);
		timeView.setVisibility(View.INVISIBLE);
		View titleView = secondaryView.findViewById(R.id.chinsert_title_text);
		titleView.setVisibility(View.INVISIBLE);
		View separatorView = secondaryView.findViewById(R.id.chinsert_separator);
		separatorView.setVisibility(View.INVISIBLE);
		View channelView = secondaryView.findViewById(R.id.chinsert_channel_text);
		channelView.setVisibility(View.INVISIBLE);
		
		// set animations
		animationSet.reset();
		animationSet.addAnimation(slideAnimation);
		// The duration set on the set applies to the slide it contains.
		animationSet.setDuration(fadeDuration);

		// listener for end of animation
		animationSet.setAnimationListener(this);

		// animations
		secondaryView.clearAnimation();
		secondaryView.startAnimation(animationSet);
		timeView.clearAnimation();
		titleView.clearAnimation();
		separatorView.clearAnimation();
		channelView.clearAnimation();
		timeView.startAnimation(showAnimation);
		titleView.startAnimation(showAnimation);
		separatorView.startAnimation(showAnimation);
		channelView.startAnimation(showAnimation);
		
		// set visibility
		
		timeView.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
		separatorView.setVisibility(View.VISIBLE);
		channelView.setVisibility(View.VISIBLE);

		secondaryView.setVisibility(VISIBLE);
		
		if (getVisibility() != View.VISIBLE) {
			setVisibility(VISIBLE);
		}

	}
	
	/**
	 * Reset visual appearance for primary view
	 */
	private void resetPrimary() {
		View progressView = primaryView.findViewById(R.id.chinsert_progressBar);
		if (progressView != null) progressView.setVisibility(View.INVISIBLE);
		
		bindChannel(currentChannel, primaryView);
	}
	
	/**
	 * Shows progress bar on primary view
	 */
	private void showProgress() {
		
		AlphaAnimation showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(progressDuration);
		
		View progressView = primaryView.findViewById(R.id.chinsert_progressBar);
		if (progressView != null) {
			progressView.clearAnimation();
			progressView.startAnimation(showAnimation);
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Finish transition
	 */
	private void finishTransition() {
		// clear primary view
		resetPrimary();
		
		if (primaryView!= null && primaryView.getVisibility() == INVISIBLE) primaryView.setVisibility(VISIBLE);
		
		if (secondaryView != null) secondaryView.setVisibility(INVISIBLE);
		
		
		// show progress bar
		showProgress();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		finishTransition();
	}
	

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	
}
