/*
 * Defines the integer codes and small enums shared by the AirTuner service message layer, grouped
 * into nested classes by module. Each module takes its own block of thousands, for example Channel
 * the 2000s, Tuner the 3000s and Move the 13000s, and error codes are negative. Because the blocks
 * do not overlap, no two constants in the file share a value, and a positive code alone shows its
 * module. The nested enums pair each constant with an int through toValue and map back with
 * fromValue. When no value matches, fromValue falls back to a fixed constant instead of failing.
 */
package jp.co.quavirel.AirTunerService.Message;

/**
 * ErrorCode is an inner class without the static modifier, but its members are compile-time
 * constants, so they are read as AirTunerServiceMessageList.ErrorCode.NOT_CONNECTED without any
 * instance. Its values run from -1000 to -1010. Their magnitudes match the first Service codes, so
 * the sign must be kept: NOT_CONNECTED is -1000 while CONNECT_DB is 1000.
 */
public class AirTunerServiceMessageList {

    /** Error codes */
    public class ErrorCode {
        // 未接続
        public static final int NOT_CONNECTED = -1000;
        /** セットアップエラー */
        //// 初期化に失敗
        public static final int PAIRING_FAILED = -1001;
        //// 原因不明のエラー
        public static final int START_ERROR_UNKNOWN = -1002;
        //// 接続に失敗
        public static final int START_ERROR_CANNOT_CONNECT = -1003;
        //// サーバなし
        public static final int START_ERROR_CANNOT_FIND = -1004;
        //// 原因不明のエラー
        public static final int OPEN_TUNNEL_ERROR_UNKNOWN = -1005;
        //// ダイレクトモードで使用不可
        public static final int OPEN_TUNNEL_ERROR_CANNOT_USE = -1006;
        //// bcsサーバ情報なし
        public static final int OPEN_TUNNEL_ERROR_CANNOT_FIND = -1007;
        //// ネットワーク不可
        public static final int START_ERROR_INVALID_NETWORK = -1008;
        // 接続中にエラーが発生
        public static final int CLOUD_TUNER_ERROR_ABORT = -1009;
        //// ネットワーク状態不可（ネットワーク自体が無効にされている）
        public static final int OPEN_TUNNEL_ERROR_NETWORK_IS_DISABLED = -1010;
    }

	/** Service module */
	public static class Service {
		/**
		 * Service codes run from 1000 to 1041 with no gaps. The Channel block begins at 2000,
		 * which bounds how far this block can grow.
		 */
		public static final int CONNECT_DB 							= 1000;
		public static final int SET_TIMEOUT                         = 1001;
		public static final int DISCONNECT_DEVICE 					= 1002;
		public static final int CONNECT_DEVICE					    = 1003;
		public static final int REGISTER_NOTIFY_MESSAGE_RECEIVER	= 1004;
		public static final int UNREGISTER_NOTIFY_MESSAGE_RECEIVER	= 1005;
		public static final int GET_DEVICE_INFO				    	= 1006;
		public static final int GET_INTERFACE_VERSION				= 1007;
		public static final int NOTIFY_CONNECT_DEVICE 				= 1008;
		public static final int NOTIFY_DISCONNECT_DEVICE 			= 1009;
		public static final int CHECK_UPDATE_FIRMWARE 				= 1010;
		public static final int UPDATE_FIRMWARE 					= 1011;
		public static final int NOTIFY_UPDATE_FIRMWARE_COMPLETE 	= 1012;
		public static final int AUTHENTICATE_PAIRING 				= 1013;
		public static final int TERMINATE_SERVICE 					= 1014;
		public static final int IS_CONNECTED_DEVICE 				= 1015;
		public static final int COPY_FIRMWARE_TO_LOCAL 				= 1016;
		public static final int FORMAT_DRIVE 						= 1017;
		public static final int NOTIFY_UPDATE_TUNER_INFO 			= 1018;
		public static final int NOTIFY_TUNER_FOUND 					= 1019;
		public static final int NOTIFY_HDMI_CONNECTION_CHANGED 		= 1020;
		public static final int IS_CONNECTED_HDMI 					= 1021;
		public static final int CANCEL_UPDATE_FIRMWARE 				= 1022;
		public static final int NOTIFY_BLUETOOTH_CONNECTION_CHANGED = 1023;
		public static final int IS_CONNECTED_BLUETOOTH 				= 1024;
		public static final int IS_CERTIFICATED_YBB 				= 1025;
		public static final int START_UPDATE_CACHE					= 1026;
		public static final int NOTIFY_INIT_CLOUDTUNER              = 1027;
		public static final int NOTIFY_START_CONNECT                = 1028;
		// USB Headset
		public static final int NOTIFY_USB_AUDIO_CONNECTION_CHANGED = 1029;
		public static final int IS_CONNECTED_USB_AUDIO				 = 1030;
		public static final int CLOUD_OPEN_TUNNNELS					 = 1031;
		public static final int DOWNLOAD_FIRMWARE_TO_LOCAL 			 = 1032;
		public static final int NOTIFY_DOWNLOAD_FIRMWARE_PROGRESS	 = 1033;
		public static final int CANCEL_DOWNLOAD_FIRMWARE			 = 1034;
		public static final int CLOUD_OPEN_STREAM_TUNNNELS			 = 1035;
		public static final int NOTIFY_REQUEST_SELECT_CHANNLE   	 = 1036;
		public static final int NOTIFY_REQUEST_SHOW_WINDOW   		 = 1037;
		public static final int NOTIFY_REQUEST_WEBSURFING_ON_PREVIEW = 1038;
		public static final int NOTIFY_REQUEST_BML_OUTPUT_POSITION	 = 1039;
		public static final int NOTIFY_SCREEN_DOUBLE_TOUCH			 = 1040;
		public static final int NOTIFY_TIMER_RESERVATION_ERROR		 = 1041;
	} 

	/** LocalTuner module */
	public static class LocalTuner {
		/**
		 * LocalTuner takes the 12000 block, after AirTuner's 11000 block even though it is
		 * declared first; only 12000 and 12001 are used.
		 */
		public static final int GET_ANNTENA_INTENSITY_STRING = 12000;
		public static final int SET_CHANNEL_LIST 				= 12001;
	} 

	/** AirTuner module */
	public static class AirTuner {
		/**
		 * AirTuner codes fill 11000 to 11013 with no gaps. Settings come as adjacent SET/GET
		 * pairs, but LOG_LEVEL puts GET (11008) before SET (11009), so the order within a pair
		 * cannot be assumed.
		 */
		public static final int RESET_AIRTUNER                     = 11000;
		public static final int SET_AIRTUNER_WIFI_INFO             = 11001;
		public static final int GET_AIRTUNER_WIFI_INFO             = 11002;
		public static final int SET_AIRTUNER_TRANSCODE_SETTINGS    = 11003;
		public static final int GET_AIRTUNER_TRANSCODE_SETTINGS    = 11004;
		public static final int START_GET_PROGRAM_SCHEDULE_FORCED  = 11005;
		public static final int STOP_GET_PROGRAM_SCHEDULE_FORCED   = 11006;
		public static final int GET_AIRTUNER_CONNECTION_STATE      = 11007;
		public static final int GET_AIRTUNER_LOG_LEVEL             = 11008;
		public static final int SET_AIRTUNER_LOG_LEVEL             = 11009;
		public static final int SET_AIRTUNER_REMOTE_SETTINGS       = 11010;
		public static final int GET_AIRTUNER_REMOTE_SETTINGS       = 11011;
		public static final int SET_AIRTUNER_NEXTVFORUM_SETTINGS   = 11012;
		public static final int GET_AIRTUNER_NEXTVFORUM_SETTINGS   = 11013;
		
	} 

	/** Play module */
	public static class Play {
		/**
		 * Play codes run from 10000 to 10010. PAUSE, PLAY, START_STREAMING and GET_PLAY_POSITION
		 * appear again in Move with other values, so these names only make sense qualified by
		 * class: Play.PLAY is 10003 and Move.PLAY is 13009.
		 */
		public static final int SEEK = 10000;
		public static final int SKIP_PLAY = 10001;
		public static final int PAUSE = 10002;
		public static final int PLAY = 10003;
		public static final int GET_PLAY_POSITION = 10004;
		public static final int START_STREAMING = 10005;
		public static final int STOP_STREAMING = 10006;
		public static final int NOTIFY_END_OF_STREAM = 10007;
		public static final int NOTIFY_START_OF_STREAM = 10008;
		public static final int GET_AIRTUNER_SYSTEM_TIME = 10009;
		public static final int NOTIFY_PLAY_CONTROL = 10010;
	} 

	/** Record module */
	public static class Record {
		/**
		 * Record codes fill 9000 to 9023 with no gaps. NOTIFY_GET_THUMBNAIL is 9011 here but 13017
		 * in Move.
		 */
		public static final int PRESTART_RECORD = 9000;
		public static final int START_RECORD = 9001;
		public static final int STOP_RECORD = 9002;
		public static final int NOTIFY_RECORD_PRESTART = 9003;
		public static final int NOTIFY_RECORD_START = 9004;
		public static final int NOTIFY_RECORD_STOP = 9005;
		public static final int REMOVE_RECORD_CONTENT = 9006;
		public static final int UPDATE_RECORD_CONTENT = 9007;
		public static final int NOTIFY_UPDATE_RECORD_CONTENT = 9008;
		public static final int NOTIFY_CONTENTPROVIDER_GET_RECORD_CONTENT_COMPLETE = 9009;
		public static final int GET_THUMBNAIL = 9010;
		public static final int NOTIFY_GET_THUMBNAIL = 9011;
		public static final int GET_RECORDED_SIZE = 9012;
		public static final int UPDATE_RECORD_CONTENT_LIST = 9013;
		public static final int CANCEL_UPDATE_RECORD_CONTENT_LIST = 9014;
		public static final int REMOVE_RECORD_CONTENT_LIST = 9015;
		public static final int CANCEL_REMOVE_RECORD_CONTENT_LIST = 9016;
		public static final int IS_SAVED_RECORD_CONTENT = 9017;
		public static final int SET_SAVED_RECORD_CONTENT_FLAG = 9018;
		public static final int NOTIFY_UPDATE_RECORD_CONTENT_LIST = 9019;
		public static final int GET_COPY_COUNT_LIST = 9020;
		public static final int IS_RECORD_CONTENT_EXIST = 9021;
		public static final int NOTIFY_RECORDING_CONTROL = 9022;
		public static final int NOTIFY_CONTENT_CONTROL = 9023;
	} 

	
	/** Reserve module */
	public static class Reserve {
		/**
		 * Reserve codes fill 8000 to 8013 with no gaps.
		 */
		public static final int REMOVE_RESERVATION = 8000;
		public static final int UPDATE_RESERVATION = 8001;
		public static final int NOTIFY_UPDATE_RESERVATION_STATE = 8002;
		public static final int ADD_RESERVATION = 8003;
		public static final int NOTIFY_UPDATE_RESERVATION_INFO = 8004;
		public static final int NOTIFY_CONTENTPROVIDER_GET_RESERVATION_INFO_COMPLETE = 8005;
		public static final int GET_ICOMMAND_SETTINGS = 8006;
		public static final int SET_ICOMMAND_SETTINGS = 8007;
		public static final int TEST_ICOMMAND = 8008;
		public static final int TEST_RESERVATION = 8009;
		public static final int ADD_RESERVATION_LIST = 8010;
		public static final int CANCEL_ADD_RESERVATION_LIST = 8011; 
		public static final int TEST_RESERVATION_LIST = 8012; 
		public static final int NOTIFY_RESERVATION_ERROR = 8013;
	
	} 

	/** Output module */
	public static class Output {
		/**
		 * Output codes fill 7000 to 7014 with no gaps.
		 */
		public static final int NOTIFY_COMPONENT_INFO_UPDATED = 7000;
		public static final int SET_VIDEO_OUTPUT = 7001;
		public static final int SET_VIDEO_OUTPUT_POSITION= 7002;
		public static final int SET_AUDIO_OUTPUT= 7003;
		public static final int SET_AUDIO_MULTIPLEX= 7004;
		public static final int SET_SUBTITLE_OUTPUT_POSITION = 7005;
		public static final int SET_SUBTITLE_OUTPUT = 7006;
		public static final int NOTIFY_PREVIEW_ERROR = 7007;
		public static final int SET_TEXTSUPER_OUTPUT = 7008;
		public static final int SET_TEXTSUPER_OUTPUT_POSITION = 7009;
		public static final int NOTIFY_FIRST_FRAME_DISPLAYED = 7010;
		public static final int NOTIFY_VIDEO_ASPECTRATIO_CHANGED = 7011;
		public static final int NOTIFY_PLAYBACK_QUALITY_CHANGED = 7012;
		public static final int NOTIFY_FIRST_AUDIO_RENDERED = 7013;
		public static final int SET_AUDIO_DELAY = 7014;
		
	
		/**
		 * Each constant's int equals its position in the declaration (0, 1, 2); toValue returns it
		 * and fromValue maps it back.
		 */
		public enum AudioMultiplexType {
			MAIN(0),
			SUB(1),
			DUAL(2);
			AudioMultiplexType(int value) {mValue = value;}
			public int toValue() {return mValue;}
			/**
			 * Unknown ints fall back to MAIN, so fromValue(5) and fromValue(0) both give MAIN, and
			 * a bad value cannot be told apart from a real MAIN.
			 */
			public static AudioMultiplexType fromValue(int value) {
				AudioMultiplexType result_value = MAIN;
				// There is no break, so the loop checks every constant; if two constants ever
				// shared a value, the later one would be returned.
				for (AudioMultiplexType type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
		public enum AspectRatioType {
			ASPECT_RATIO_4x3(0),
			ASPECT_RATIO_16x9(1);
			AspectRatioType(int value) {mValue = value;}
			public int toValue() {return mValue;}
			/**
			 * This uses the same scan as AudioMultiplexType.fromValue: 1 gives ASPECT_RATIO_16x9,
			 * and any other int, such as 2, gives ASPECT_RATIO_4x3.
			 */
			public static AspectRatioType fromValue(int value) {
				AspectRatioType result_value = ASPECT_RATIO_4x3;
				for (AspectRatioType type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
		/**
		 * The five levels run from GOOD (0) through BAD4 (4), each int equal to its position.
		 */
		public enum PlaybackQualityType {
			GOOD(0),
			BAD1(1),
			BAD2(2),
			BAD3(3),
			BAD4(4);
			PlaybackQualityType(int value) {mValue = value;}
			public int toValue() {return mValue;}
			/**
			 * Unlike every other fromValue in this file, the fallback here is the last constant,
			 * BAD4, not the first: fromValue(0) gives GOOD, but fromValue(9) or fromValue(-1)
			 * gives BAD4.
			 */
			public static PlaybackQualityType fromValue(int value) {
				PlaybackQualityType result_value = BAD4;
				for (PlaybackQualityType type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
	} 

	/** Preview module */
	public static class Preview {
		/**
		 * Preview codes are 6000 to 6002.
		 */
		public static final int SET_PREVIEW = 6000;
		public static final int INITIALIZE_PREVIEW = 6001;
		public static final int FINALIZE_PREVIEW = 6002;
	
	} 
	
	
	/** Program module */
	public static class Program {
		/**
		 * Program codes span 5000 to 5013 but leave one value out, so the block holds 13 codes,
		 * not 14.
		 */
		public static final int GET_CURRENT_PROGRAM_INFO = 5000;
		public static final int GET_NEXT_PROGRAM_INFO = 5001;
		public static final int START_GET_PROGRAM_SCHEDULE = 5002;
		public static final int STOP_GET_PROGRAM_SCHEDULE = 5003;
		public static final int NOTIFY_UPDATE_PRESENT_PROGRAM_INFO = 5004;
		public static final int NOTIFY_UPDATE_PROGRAM_SCHEDULE_INFO = 5005;
		public static final int START_GET_ALL_PROGRAM_SCHEDULE= 5006;
		public static final int STOP_GET_ALL_PROGRAM_SCHEDULE= 5007;
		/**
		 * The sequence jumps from 5007 to 5009 here; 5008 is not assigned.
		 */
		public static final int NOTIFY_EPG_SCAN_COMPLETE= 5009;
		public static final int NOTIFY_CONTENTPROVIDER_GET_EVENT_INFO_COMPLETE= 5010;
		public static final int GET_EPG_SCAN_PROGRESS_INFO = 5011;
		public static final int START_EPG_SCAN = 5012;
		public static final int STOP_EPG_SCAN = 5013;
	
	} 
	
	/** Broadcasting module */
	public static class Broadcasting {
		/**
		 * Broadcasting codes fill 4000 to 4011 with no gaps.
		 */
		public static final int NOTIFY_ARIB_ERROR = 4000;
		public static final int NOTIFY_PARENTAL_INFO_UPDATED = 4001;
		public static final int GET_BROADCAST_REFERENCE_TIME = 4002;
		public static final int GET_BOARD_INFO = 4003;
		public static final int NOTIFY_UPDATE_BOARD_STATE = 4004;
		public static final int NOTIFY_AUTO_MESSAGE_UPDATED = 4005;
		public static final int GET_AUTO_MESSAGE = 4006;
		public static final int NOTIFY_RECEIVER_MESSAGE_RECEIEVED = 4007;
		public static final int NOTIFY_BROADCAST_MAIL_RECEIVED = 4008;
		public static final int NOTIFY_CA_ALTERNATIVE = 4009;
		public static final int SET_BROADCAST_MAIL_READ_FLAG = 4010;
		public static final int SET_RECEIVER_MESSAGE_READ_FLAG = 4011;
	
	} 

	/** Tuner module */
	public static class Tuner {
		/**
		 * Tuner codes start at 3000 and end at 3014, with one value left out.
		 */
		public static final int GET_CAS_INFO = 3000;
		public static final int NOTIFY_ICCARD_INFO_UPDATED = 3001;
		public static final int ATTENUATOR_SETTING = 3002;
		public static final int ANTENNA_POWER_SETTING = 3003;
		public static final int GET_RECEIVE_LEVEL = 3004;
		/**
		 * The sequence jumps from 3004 to 3006 here; 3005 is not assigned.
		 */
		public static final int NOTIFY_ANTTENA_PICTLEVEL_CHANGE = 3006;
		public static final int SET_PARENTAL_PIN = 3007;
		public static final int GET_PARENTAL_PIN = 3008;
		public static final int CLEAR_PARENTAL_PIN = 3009;
		public static final int SET_PARENTAL_AGE = 3010;
		public static final int GET_PARENTAL_AGE = 3011;
		public static final int SET_PICTLEVEL_RANGE = 3012;
		public static final int SET_PARENTAL_SETTING = 3013;
		public static final int NOTIFY_PARENTAL_PERMISSION = 3014;
		

		/**
		 * BCAS maps to 0 and SOFTCAS to 1. fromValue returns BCAS for any other int, so
		 * fromValue(2) is BCAS.
		 */
		public enum CasType {
			BCAS(0),
			SOFTCAS(1);
			CasType(int value) {mValue = value;}
			public int toValue() {return mValue;}
			public static CasType fromValue(int value) {
				CasType result_value = BCAS;
				for (CasType type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
	} 

	
	/** Channel module */
	public static class Channel {
		/**
		 * Channel codes fill 2000 to 2015 with no gaps. GET_LOGO is 2012 here and 13016 in Move.
		 */
		public static final int START_CHANNEL_SEARCH = 2000;
		public static final int STOP_CHANNEL_SEARCH = 2001;
		public static final int START_CHANNEL_SCAN = 2002;
		public static final int GET_CHANNEL_SCAN_PROGRESS = 2003;
		public static final int STOP_CHANNEL_SCAN = 2004;
		public static final int SELECT_CHANNEL = 2005;
		public static final int NOTIFY_SELECT_CHANNEL = 2006;
		public static final int IS_DONE_CHANNEL_SCAN = 2007;
		public static final int GET_AREA_INFO = 2008;
		public static final int GET_CHANNEL_SCAN_PROGRESS_INFO = 2009;
		public static final int NOTIFY_CHANNEL_SCAN_COMPLETE = 2010;
		public static final int GET_LAST_CHANNEL = 2011;
		public static final int GET_LOGO = 2012;
		public static final int NOTIFY_GET_LOGO = 2013;
		public static final int CHANGED_CHANNEL_SETTING = 2014;
		public static final int CHANGED_THUMBCOMMUNICATION_SETTING = 2015;

		/**
		 * FOWARD is 0 and BACKWARD is 1; fromValue falls back to FOWARD for any other int.
		 */
		public enum ChannelSearchDirection {
			FOWARD(0),
			BACKWARD(1);
			ChannelSearchDirection(int value) {mValue = value;}
			public int toValue() {return mValue;}
			public static ChannelSearchDirection fromValue(int value) {
				ChannelSearchDirection result_value = FOWARD;
				for (ChannelSearchDirection type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
		/**
		 * CANCEL is 0 and STOP is 1. fromValue returns CANCEL for unknown ints, so a value such as
		 * 3 reads as CANCEL rather than STOP.
		 */
		public enum ChannelScanStopType{
			CANCEL(0),
			STOP(1);
			ChannelScanStopType(int value) {mValue = value;}
			public int toValue() {return mValue;}
			public static ChannelScanStopType fromValue(int value) {
				ChannelScanStopType result_value = CANCEL;
				for (ChannelScanStopType type: values()) {
					if (type.toValue() == value) result_value = type;
				}
				return result_value;
			}
			private int mValue;
		}
	
	} 


	/** Move module */
	public static class Move {
		/**
		 * Move holds the highest block in the file, 13000 to 13026, with 13019 left out.
		 */
		public static final int START_COPY = 13000;
		public static final int CANCEL_COPY = 13001;
		public static final int GET_COPY_PROGRESS = 13002;
		public static final int REMOVE_COPY_CONTENT = 13003;
		public static final int REMOVE_COPY_CONTENT_LIST = 13004;
		public static final int CLEAN_COPY_CONTENT_DIRECTORY = 13005;
		/**
		 * These four share names with Play codes but carry 13006 to 13009, so only the class
		 * qualifier separates Move.PAUSE from Play.PAUSE.
		 */
		public static final int START_STREAMING = 13006;
		public static final int GET_PLAY_POSITION = 13007;
		public static final int PAUSE = 13008;
		public static final int PLAY = 13009;
		public static final int SET_RESUME_POSITION = 13010;
		public static final int SET_LABEL = 13011;
		public static final int UPDATE_COPY_CONTENT = 13012;
		public static final int NOTIFY_UPDATE_COPY_CONTENT_LIST = 13013;
		public static final int SET_PROTECTION = 13014;
		public static final int UPDATE_COPY_CONTENT_LIST = 13015;
		/**
		 * GET_LOGO and NOTIFY_GET_THUMBNAIL also exist in Channel (2012) and Record (9011), with
		 * other values.
		 */
		public static final int GET_LOGO = 13016;
		public static final int NOTIFY_GET_THUMBNAIL = 13017;
		public static final int GET_THUMBNAIL_LOCAL = 13018;
		/**
		 * The sequence jumps from 13018 to 13020 here; 13019 is not assigned.
		 */
		public static final int REFRESH_COPY_CONTENTS_DIRECTORY = 13020;
		public static final int DURING_COPY_EXCLUSION = 13021;
		public static final int NOTIFY_UPDATE_COPY_CONTENT_DB = 13022;
		public static final int GET_STORAGE_ID = 13023;
		public static final int CANCEL_GET_THUMBNAIL_LOCAL = 13024;
		public static final int CANCEL_UPDATE_COPY_CONTENT_LIST = 13025;
		public static final int CANCEL_REMOVE_COPY_CONTENT_LIST = 13026;
		
	} 

	

}
