/*
 * Describes one TS by ID and name together with its maker ID; SoftCasInfo carries an array of
 * these.
 */
package jp.co.quavirel.AirTunerService;

public class TsRmpMakerIdInfo {
    private String  makerId_;
    private String  tsName_;
    /**
     * Stays 0 until setTsId is called.
     */
    private int     tsId_;

    public void setMakerId(String _makerId){
        makerId_ = _makerId;
    }

    public String getMakerId(){
        return makerId_;
    }

    public void setTsName(String _tsName){
        tsName_ = _tsName;
    }

    public String getTsName(){
        return tsName_;
    }

    public void setTsId(int _tsId) {
        tsId_ = _tsId;
    }

    public int getTsId(){
        return tsId_;
    }
}
