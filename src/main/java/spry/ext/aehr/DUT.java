package spry.ext.aehr;

import java.util.ArrayList;
import java.util.List;

public class DUT {
    private short col;
    private short row;
    private short head = 0;
    private short site = 0;
    public int originalSite = 0;
    private Boolean deviceMask;
    private String socketStatus;
    private String totalGoodTime;
    private Boolean untested;
    private PassFail passFail = null;
    private String aBin;
    /**
     * Holds 0xFFFF until setNBin is called.
     */
    private int nBin = 0xFFFF;
    /**
     * Stays null until the first addRBin, so getRBins can return null.
     */
    private List<String> rBins = null;

    public DUT(short c, short r) {
        setCol(c);
        setRow(r);
    }

    public short getCol() {
        return col;
    }

    public void setCol(short col) {
        this.col = col;
    }

    public short getRow() {
        return row;
    }

    public void setRow(short row) {
        this.row = row;
        // Row sets the site only while site is 0. A nonzero site set earlier is kept.
        if (site == 0)
            setSite(row);
    }

    public short getSite() {
        return site;
    }

    /**
     * Splits s by 255 into head and site. For example, 300 gives head 1 and site 45, and
     * originalSite keeps 300. A negative s gives a negative site, because Java's remainder keeps
     * the sign.
     */
    public void setSite(short s) {
        originalSite = s;
        head = (short) (s/255);
        site = (short) (s%255);
        if (site < 0)
            System.err.println("here");
    }

    public short getHead() {
        return head;
    }

    public int getOriginalSite() {
        return originalSite;
    }

    /**
     * Returns null until setDeviceMask is called.
     */
    public Boolean isDeviceMask() {
        return deviceMask;
    }

    public void setDeviceMask(boolean deviceMask) {
        this.deviceMask = deviceMask;
    }

    public String getSocketStatus() {
        return socketStatus;
    }

    public void setSocketStatus(String socketStatus) {
        this.socketStatus = socketStatus;
    }

    public String getTotalGoodTime() {
        return totalGoodTime;
    }

    public void setTotalGoodTime(String totalGoodTime) {
        this.totalGoodTime = totalGoodTime;
    }

    public Boolean isUntested() {
        return untested;
    }

    public void setUntested(Boolean untested) {
        this.untested = untested;
    }

    public PassFail getPassFail() {
        return passFail;
    }

    public void setPassFail(PassFail passFail) {
        this.passFail = passFail;
    }

    public String getABin() {
        return aBin;
    }

    public void setABin(String aBin) {
        this.aBin = aBin;
    }


    public int getNBin() {
        return nBin;
    }

    public void setNBin(int nBin) {
        this.nBin = nBin;
    }

    /**
     * For example, col 3 and row 7 give "(3,7)".
     */
    public String getIdStr() {
        return String.format("(%d,%d)", getCol(), getRow());
    }

    public void addRBin(String value) {
        if (rBins == null) {
            rBins = new ArrayList<>();
        }
        rBins.add(value);
    }

    public List<String> getRBins() {
        return rBins;
    }
}
