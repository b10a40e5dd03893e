/*
 * Maps test outcomes to integer codes and back, with UNKNOWN as the fallback.
 */
package jp.co.quavirel.AirTunerService.Message;

public enum iCommandTestType{
	SUCCESS(0),
	FAILED(1),
	NETWORK_UNREACHABLE(2),
	NOT_TESTED(3),
	UNKNOWN(0xff);
	
	private int mValue;

	private iCommandTestType(int value){
		mValue = value;
	}

	public int toValue(){
		return mValue;
	}

	public static iCommandTestType fromValue(int value){
		for ( iCommandTestType t : iCommandTestType.values() ) {
			if ( t.toValue() == value ) {
				return t;
			}
		}
		// Codes matching no constant return UNKNOWN.
		return UNKNOWN;
	}
}
