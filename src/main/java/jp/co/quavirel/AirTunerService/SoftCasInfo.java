/*
 * Pairs one original maker ID string with an array of TsRmpMakerIdInfo entries, each carrying a
 * maker ID for a single TS.
 */
package jp.co.quavirel.AirTunerService;

public class SoftCasInfo {
    private String             originalRmpMakerId_;
    private TsRmpMakerIdInfo[] tsRmpMakerIdInfos_;

    public void setOriginalRmpMakerId(String _originalRmpMakerId) {
        originalRmpMakerId_ = _originalRmpMakerId;
    }

    public String getOriginalRmpMakerId() {
        return originalRmpMakerId_;
    }

    /**
     * Keeps the caller's array reference as is, so later changes to that array show through the
     * getter.
     */
    public void setTsRmpMakerIdInfos(TsRmpMakerIdInfo[] _tsRmpMakerIdInfos) {
        tsRmpMakerIdInfos_ = _tsRmpMakerIdInfos;
    }

    public TsRmpMakerIdInfo[] getTsRmpMakerIdInfos() {
        return tsRmpMakerIdInfos_;
    }
}
