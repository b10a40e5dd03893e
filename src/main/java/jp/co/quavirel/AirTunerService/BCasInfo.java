package jp.co.quavirel.AirTunerService;

/**
 * Plain holder with no validation. Fields stay 0 or null until set, and getters return exactly
 * what was stored.
 */
public class BCasInfo {
    private int casSystemId_;
    private int chkCode_;
    /**
     * idBody_ is a long, so an ID body wider than 32 bits fits without truncation.
     */
    private long idBody_;
    private String idString_;
    /**
     * idHead_ and version_ are signed bytes, so values above 127 read back negative; storing
     * (byte) 0xC8 gives -56.
     */
    private byte idHead_;
    private String makerType_;
    private byte version_;
    /**
     * @param casSystemId セットする casSystemId
     */
    public void setCasSystemId(int casSystemId) {
        this.casSystemId_ = casSystemId;
    }
    /**
     * @return casSystemId_
     */
    public int getCasSystemId() {
        return casSystemId_;
    }
    /**
     * @param makerType セットする makerType
     */
    public void setMakerType(String makerType) {
        this.makerType_ = makerType;
    }
    /**
     * @return makerType_
     */
    public String getMakerType() {
        return makerType_;
    }
    /**
     * @param version セットする version
     */
    public void setVersion(byte version) {
        this.version_ = version;
    }
    /**
     * @return version_
     */
    public byte getVerison() {
        return version_;
    }
    /**
     * @param idHead セットする idHead
     */
    public void setIdHead(byte idHead) {
        this.idHead_ = idHead;
    }
    /**
     * @return idHead_
     */
    public byte getIdHead() {
        return idHead_;
    }
    /**
     * @param idBody セットする idBody
     */
    public void setIdBody(long idBody) {
        this.idBody_ = idBody;
    }
    /**
     * @return idBody_
     */
    public long getIdBody() {
        return idBody_;
    }
    /**
     * @param chkCode セットする chkCode
     */
    public void setChkCode(int chkCode) {
        this.chkCode_ = chkCode;
    }
    /**
     * @return chkCode_
     */
    public int getChkCode() {
        return chkCode_;
    }
    /**
     * @param idString セットする idString
     */
    public void setIdString(String idString) {
        this.idString_ = idString;
    }
    /**
     * @return idString_
     */
    public String getIdString() {
        return idString_;
    }

}
