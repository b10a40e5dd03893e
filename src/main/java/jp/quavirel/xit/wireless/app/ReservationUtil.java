/*
 * Reads result bit masks from reservation and recording operations. The ...Ok checks return true
 * only when none of their listed bits are set. The ...ErrorText methods map the first set bit, in
 * a fixed order, to a string resource ID. The class also gives the reservation limit for the
 * current device mode and two enums: one read from an Intent extra, and one that maps
 * recording-state integers.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Intent;

import jp.quavirel.lucastation.wireless.app.R;

public class ReservationUtil {

    public static final String noValue = null;

    public static int getReservationLimit() {
        if (DeviceModeConfig.isRecordingMode()) {
            return 300; // 録画数上限
        } else {
            return 100;
        }
    }

    public static int getCurrentCount() {
        return DeviceModeConfig.getPollIntervalMs();
    }

    /**
     * Any of 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x400 or 0x80000000 makes the result false, and other
     * bits are ignored. 0x40 returns true, while 0x401 returns false.
     */
    public static boolean isReservationOk(int value) {
        if ((value & 0x4) != 0) {
            return false;
        }
        if ((value & 0x2) != 0) {
            return false;
        }
        if ((value & 0x8) != 0) {
            return false;
        }
        if ((value & 0x10) != 0) {
            return false;
        }
        if ((value & 0x1) != 0) {
            return false;
        }
        if ((value & 0x20) != 0) {
            return false;
        }
        // 0x80000000 as an int literal is only the sign bit, so this matches every negative value.
        if ((value & 0x80000000) != 0) {
            return false;
        }
        if ((value & 0x400) != 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks the bits in the same order as isReservationOk and keeps the first match, so 0x6
     * yields the no-storage text rather than the capacity text. A value with none of these bits,
     * or only the sign bit, yields the "other" text.
     */
    public static int getReservationErrorText(int value) {
        int result = R.string.label_other_reservation_err; //意味不明なエラーは「その他」を表示する
        if ((value & 0x4) != 0) {
            result = R.string.label_no_storage_reservation_err;
        } else if ((value & 0x2) != 0) {
            result = R.string.label_hdd_capacity_over_reservation_err;
        } else if ((value & 0x8) != 0) {
            result = R.string.label_count_over_reservation_err;
        } else if ((value & 0x10) != 0) {
            result = R.string.label_disappeared_program_reservation_err;
        } else if ((value & 0x1) != 0) {
            result = R.string.label_double_booking_reservation_err;
        } else if ((value & 0x20) != 0) {
            result = R.string.label_prohibited_program_reservation_err;
        } else if ((value & 0x80000000) != 0) {
            result = R.string.label_other_reservation_err;
        } else if ((value & 0x400) != 0) {
            result = R.string.label_user_abort_reservation_err;
        }

        return result;
    }

    /**
     * Uses a different bit set from reservations: 0x40, 0x80, 0x100 and 0x200 fail here, while
     * 0x8, 0x10 and 0x400 do not.
     */
    public static boolean isRecordingOk(int value) {
        if ((value & 0x2) != 0) {
            return false;
        }
        if ((value & 0x4) != 0) {
            return false;
        }
        if ((value & 0x1) != 0) {
            return false;
        }
        if ((value & 0x20) != 0) {
            return false;
        }
        if ((value & 0x200) != 0) {
            return false;
        }
        if ((value & 0x100) != 0) {
            return false;
        }
        if ((value & 0x40) != 0) {
            return false;
        }
        if ((value & 0x80) != 0) {
            return false;
        }
        if ((value & 0x80000000) != 0) {
            return false;
        }
        return true;
    }

    /**
     * The first matching bit wins, in the order 0x2, 0x4, 0x1, 0x20, 0x200, 0x100, 0x40, 0x80.
     * 0x102 gives label_hdd_capacity_over_err, not label_bcas_err.
     */
    public static int getRecordErrorText(int value) {
        int result = R.string.label_other_err;
        if ((value & 0x2) != 0) {
            result = R.string.label_hdd_capacity_over_err;
        } else if ((value & 0x4) != 0) {
            result = R.string.label_hdd_disconnect_err;
        } else if ((value & 0x1) != 0) {
            result = R.string.label_double_booking_err;
        } else if ((value & 0x20) != 0) {
            result = R.string.label_prohibited_program_err;
        } else if ((value & 0x200) != 0) {
            result = R.string.label_time_over_err;
        } else if ((value & 0x100) != 0) {
            result = R.string.label_bcas_err;
        } else if ((value & 0x40) != 0) {
            result = R.string.label_not_contract_err;
        } else if ((value & 0x80) != 0) {
            result = R.string.label_not_receiving_err;
        } else if ((value & 0x80000000) != 0) {
            result = R.string.label_other_err;
        }

        return result;
    }

    public enum TransitionSource {
        UNKNOWN,
        ACTIVITY_RESERVATION_LIST,
        PROGRAM_DETAIL_VIEW,
        ACTIVITY_SCREEN,
        PROGRAM_LIST_VIEW;

        /**
         * A missing extra, or a string that is not exactly a constant name (case-sensitive), gives
         * UNKNOWN because valueOf's exception is caught. A null intent throws before these checks.
         */
        public static TransitionSource fromIntent(Intent intent) {
            TransitionSource result = TransitionSource.UNKNOWN;
            String value = intent.getStringExtra("TRANSITION_SOURCE");
            if (value == null) {
                result = TransitionSource.UNKNOWN;
            } else {
                try {
                    result = valueOf(value);
                } catch (Exception e) {
                    result = TransitionSource.UNKNOWN;
                }
            }
            return result;
        }
    }

    public enum RecordingState {
        IDLE(0),
        PREPARING(1),
        RUNNING(2),
        INDEFINITE_END(3),
        DONE(4);

        private int value;
        private RecordingState(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
        /**
         * Scans every constant and keeps the last match; the values are unique, so there is at
         * most one match. An unmatched integer such as 7 or -1 returns IDLE.
         */
        public static RecordingState fromValue(int value) {
            RecordingState reslut = IDLE;

            for (RecordingState state : values()) {
                if (state.getValue() == value) {
                    reslut = state;
                }
            }

            return reslut;
        }
    }
}
