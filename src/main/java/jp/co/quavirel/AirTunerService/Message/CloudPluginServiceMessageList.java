/*
 * Declares seven consecutive int message codes, 0x03E8 to 0x03EE (1000 to 1006 in decimal). The
 * nested ErrorCode class declares eleven negative error values, -1000 to -1010.
 */
package jp.co.quavirel.AirTunerService.Message;

public class CloudPluginServiceMessageList
{
  public static final int INIT_CLOUDTUNER                 = 0x03E8;
  public static final int START_CLOUDTUNER                = 0x03E9;
  public static final int WAIT_PRESENCE                   = 0x03EA;
  public static final int OPEN_TUNNELS                    = 0x03EB;
  public static final int STOP_CLOUDTUNER                 = 0x03EC;
  public static final int FINISH_CLOUDTUNER               = 0x03ED;
  public static final int KILL_CLOUDPLUGIN                = 0x03EE;

  /**
   * Although ErrorCode is an inner, non-static class, it holds only static constants, so its
   * values are read as CloudPluginServiceMessageList.ErrorCode.NOT_CONNECTED and so on without any
   * instance.
   */
  public class
  ErrorCode {
    /* error code */
    public static final int NOT_CONNECTED                   = -1000;

    public static final int PAIRING_FAILED                  = -1001;
    public static final int START_ERROR_UNKNOWN             = -1002;
    public static final int START_ERROR_CANNOT_CONNECT      = -1003;
    public static final int START_ERROR_CANNOT_FIND         = -1004;
    public static final int OPEN_TUNNEL_ERROR_UNKNOWN       = -1005;
    public static final int OPEN_TUNNEL_ERROR_CANNOT_USE    = -1006;
    public static final int OPEN_TUNNEL_ERROR_CANNOT_FIND   = -1007;

    public static final int START_ERROR_INVALID_NETWORK     = -1008;
    public static final int CLOUD_TUNER_ERROR_ABORT         = -1009;
    /**
     * network is disabled
     */
    public static final int NETWORK_IS_DISABLED             = -1010;
  }
}
