/*
 * Wraps a logging level enum whose constants carry the fixed integers 0, 1 and 2 and convert both
 * ways. The holder's level is null until it is set.
 */
package jp.co.quavirel.AirTunerService;

public class LoggingLevel {
    private LoggingLevelT loggingLevel_;

    public enum LoggingLevelT {
        LOGGING_LEVEL_OFF(0),
        LOGGING_LEVEL_WO_PRIVACY(1),
        LOGGING_LEVEL_ALL(2);

        private int mValue = 0;

        LoggingLevelT(int value) {
            mValue = value;
        }

        public int toValue() {
            return mValue;
        }

        /**
         * Scans all constants and returns the one whose value matches, or LOGGING_LEVEL_OFF for
         * any other int. For example, 2 gives LOGGING_LEVEL_ALL and 5 gives LOGGING_LEVEL_OFF.
         */
        public static LoggingLevelT fromValue(int value) {
            LoggingLevelT eRet = LOGGING_LEVEL_OFF;
            for (LoggingLevelT val : LoggingLevelT.values()) {
                if (val.toValue() == value) {
                    eRet = val;
                }
            }
            return eRet;
        }
    }

    public void setLoggingLevel(LoggingLevelT LoggingLevel) {
        loggingLevel_ = LoggingLevel;
    }

    public LoggingLevelT getLoggingLevel() {
        return loggingLevel_;
    }
}
