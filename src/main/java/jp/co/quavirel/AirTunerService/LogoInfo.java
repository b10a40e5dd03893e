/*
 * Holds one logo image as a raw byte array, which is stored and returned without copying.
 */
package jp.co.quavirel.AirTunerService;

public class LogoInfo {

    private byte[] logoData_ = null;

    public void setLogoData(byte[] LogoData) {
        logoData_ = LogoData;
    }

    public byte[] getLogoData() {
        return logoData_;
    }

}
