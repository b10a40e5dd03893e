/*
 * Holds one channel's settings as a serializable bean of plain getters and setters; values are
 * stored and returned exactly as given, with no checks.
 */
package jp.quavirel.xit.wireless.app;

import java.io.Serializable;

public class ChannelSettings implements Serializable {

	/**
	 * channelNumber can be set but no method here reads it back.
	 */
	private int channelNumber = -1;
    private String name = null;
    /**
     * tableId starts at -1 and name at null, so a fresh object shows these until its setters run.
     */
    private int tableId = -1;
    private int sortKey = 0;
    private int groupId = 0;
    /**
     * iconName starts as ReservationUtil.noValue rather than null, so callers get that marker when
     * no icon was set.
     */
    private String iconName = ReservationUtil.noValue;
    /**
     * The five flag fields are independent ints; no method combines or checks them.
     */
    private int flagG = 0;
    private int flagH = 0;
    private int flagI = 0;
    private int flagJ = 0;
    private int flagK = 0;
    

    public void setChannelNumber(int channelNumber) {
    	this.channelNumber = channelNumber;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
        
    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }
    
    public int getSortKey() {
        return sortKey;
    }
    
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
    
    public int getGroupId() {
        return groupId;
    }
    
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }
    
    public int getTableId() {
        return tableId;
    }
    
    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
    
    public String getIconName() {
        return iconName;
    }
    
    public void setFlagG(int flagG) {
    	this.flagG = flagG;
    }
    
    public int getFlagG() {
        return flagG;
    }
    
    public void setFlagH(int flagH) {
    	this.flagH = flagH;
    }
    
    public int getFlagH() {
        return flagH;
    }
    
    public void setFlagI(int flagI) {
    	this.flagI = flagI;
    }
    
    public int getFlagI() {
        return flagI;
    }
    
    public void setFlagJ(int flagJ) {
    	this.flagJ = flagJ;
    }
    
    public int getFlagJ() {
        return flagJ;
    }
    
    public void setFlagK(int flagK) {
    	this.flagK = flagK;
    }
    
    public int getFlagK() {
        return flagK;
    }
}
