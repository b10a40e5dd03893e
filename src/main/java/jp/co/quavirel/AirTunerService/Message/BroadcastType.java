/*
 * Maps the three broadcast kinds TR, BS and CS to the ints 0, 1 and 2 and to the matching
 * BroadcastTypeT constants, in both directions.
 */
package jp.co.quavirel.AirTunerService.Message;

import jp.co.quavirel.AirTunerService.BroadcastTypeT;

public enum BroadcastType
{
  TR( 0 ),
  BS( 1 ),
  CS( 2 ),;

  private int
      mValue  = 0;

  BroadcastType( int value ) {
    mValue = value;
  }

  public int
  toValue( ) {
    return mValue;
  }

  public BroadcastTypeT
  toBroadcastTypeT( ) {
    // Stays null only for a value outside 0 to 2, and none of the three constants holds such a
    // value.
    BroadcastTypeT result = null;

    if ( mValue == 0 ) {
      result = BroadcastTypeT.BROADCAST_TYPE_TR;
    }
    else if ( mValue == 1 ) {
      result = BroadcastTypeT.BROADCAST_TYPE_BS;
    }
    else if ( mValue == 2 ) {
      result = BroadcastTypeT.BROADCAST_TYPE_CS;
    }

    return result;
  }

  public static BroadcastType
  fromBroadcastTypeT( BroadcastTypeT value ) {
    // Null for a null or unmatched argument, unlike fromValue, which never returns null.
    BroadcastType result = null;
    if ( value == BroadcastTypeT.BROADCAST_TYPE_TR ) {
      result = BroadcastType.TR;
    }
    else if ( value == BroadcastTypeT.BROADCAST_TYPE_BS ) {
      result = BroadcastType.BS;
    }
    else if ( value == BroadcastTypeT.BROADCAST_TYPE_CS ) {
      result = BroadcastType.CS;
    }
    return result;
  }

  public static BroadcastType
  fromValue( int value ) {
    // TR is the fallback for any unknown int, for example fromValue(7) returns TR; the loop checks
    // all three constants.
    BroadcastType result = BroadcastType.TR;
    for ( BroadcastType e : BroadcastType.values( ) ) {
      if ( e.toValue( ) == value ) {
        result = e;
      }
    }
    return result;
  }
}
