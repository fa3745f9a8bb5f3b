/*
 * Describes how a wafer map is drawn: rotation, die height and width, which way each axis runs
 * positive, flat orientation, and optional per-bin paint overrides. The no-arg constructor seeds
 * defaults from two user options; fromWCR overwrites direction, flat and die size from an STDF
 * wafer configuration record; fromDataStore takes the store's configuration and sets a rotation on
 * it. reverseX and reverseY turn the direction enums into booleans for callers.
 */
package spry.model;

import com.google.common.collect.Maps;

import java.util.Map;

import spry.reader.stdf.WCR;
import spry.util.NewOptionsManager;

public class WaferMapConfiguration {

    /**
     * Constants match the single-character codes read from the record through valueOf, so any
     * other non-blank code throws IllegalArgumentException.
     */
    private static enum PositiveXDirection { L, R }
    private static enum PositiveYDirection { U, D }
    private static enum WaferFlatOrientation {
        U, D, L, R
    }
    
    /**
     * Returns null when ds is null or has no configuration; otherwise sets the given rotation on
     * the object the store returns.
     */
    public static WaferMapConfiguration fromDataStore(DataStore ds,
            WaferMapRotation rotation) {
        WaferMapConfiguration result =
            ds != null ? ds.getWaferMapConfiguration() : null;
        if (result != null) {
            result.setRotation(rotation);
        }
        return result;
    }

    /**
     * A null record leaves the constructor defaults, including the option-driven axis directions,
     * untouched.
     */
    public static WaferMapConfiguration fromWCR(WCR wcr) {
        WaferMapConfiguration result = new WaferMapConfiguration();
        if (wcr != null) {
            // A single space marks an unset record field, treated like null and replaced by a
            // default.
            if (wcr.getWf_flat() != null && !wcr.getWf_flat().equals(" ")) {
                result.flatOrientation = WaferFlatOrientation.valueOf(
                    wcr.getWf_flat());
            } else {
                result.flatOrientation = WaferFlatOrientation.D;
            }
            // A blank X code gives L, not the constructor's R default, so reverseX() is true for
            // such records even when the reverse option is off.
            if (wcr.getPos_x() != null && !wcr.getPos_x().equals(" ")) {
                result.xDirection = PositiveXDirection.valueOf(wcr.getPos_x());
            } else {
                result.xDirection = PositiveXDirection.L;
            }
            if (wcr.getPos_y() != null && !wcr.getPos_y().equals(" ")) {
                result.yDirection = PositiveYDirection.valueOf(wcr.getPos_y());
            } else {
                result.yDirection = PositiveYDirection.U;
            }
            // Sizes under 0.1 count as unset and become 1, e.g. 0.0 gives 1 while 0.25 is kept.
            if (wcr.getDie_ht() < 0.1f) {
                result.dieHeight = 1f;
            } else {
                result.dieHeight = wcr.getDie_ht();
            }
            if (wcr.getDie_wid() < 0.1f) {
                result.dieWidth = 1f;
            } else {
                result.dieWidth = wcr.getDie_wid();
            }
        }
        return result;
    }

    /**
     * Rotation starts at zero, dies at 1 by 1 and the flat points down; only the axis directions
     * depend on options.
     */
    public WaferMapConfiguration() {
        boolean defaultReverseX = NewOptionsManager.getInstance().
                optionIsTrue("Reverse X Axis of Wafer Map");
        boolean defaultReverseY = NewOptionsManager.getInstance().
                optionIsTrue("Reverse Y Axis of Wafer Map");

        this.rotation = WaferMapRotation.zero;
        // A reversed X axis is stored as positive X pointing left, which reverseX later reports as
        // true.
        this.xDirection = defaultReverseX ? 
                PositiveXDirection.L : PositiveXDirection.R;
        this.yDirection = defaultReverseY ? 
                PositiveYDirection.D : PositiveYDirection.U;
        this.dieHeight = 1f;
        this.dieWidth = 1f;
        this.flatOrientation = WaferFlatOrientation.D;
    }
    
    private WaferMapRotation rotation;
    private Float dieHeight;
    private Float dieWidth;
    private PositiveXDirection xDirection;
    private PositiveYDirection yDirection;
    private WaferFlatOrientation flatOrientation;
    
    /**
     * Stays null until the first override is added.
     */
    private Map<Integer, Object> binColorOverrides;

    public WaferMapRotation getRotation() {
        return rotation;
    }


    public void setRotation(WaferMapRotation rotation) {
        this.rotation = rotation;
    }


    public Float getDieHeight() {
        return dieHeight;
    }


    public void setDieHeight(Float dieHeight) {
        this.dieHeight = dieHeight;
    }


    public Float getDieWidth() {
        return dieWidth;
    }


    public void setDieWidth(Float dieWidth) {
        this.dieWidth = dieWidth;
    }


    public PositiveXDirection getxDirection() {
        return xDirection;
    }


    public void setxDirection(PositiveXDirection xDirection) {
        this.xDirection = xDirection;
    }


    public PositiveYDirection getyDirection() {
        return yDirection;
    }


    public void setyDirection(PositiveYDirection yDirection) {
        this.yDirection = yDirection;
    }


    public WaferFlatOrientation getFlatOrientation() {
        return flatOrientation;
    }


    public void setFlatOrientation(WaferFlatOrientation flatOrientation) {
        this.flatOrientation = flatOrientation;
    }

    public boolean reverseX() {
        return xDirection == PositiveXDirection.L;
    }
    
    public boolean reverseY() {
        return yDirection == PositiveYDirection.D;
    }
   
    /**
     * The map is created on first use; insertion order is kept, and adding a bin again replaces
     * its paint without moving it.
     */
    public void addBinColorOverride(Integer bin, Object paint) {
        if (binColorOverrides == null) {
            binColorOverrides = Maps.newLinkedHashMap();
        }
        binColorOverrides.put(bin, paint);
    }
    
    /**
     * Returns null if no override was ever added, else the live map, so changes made through it
     * affect this configuration.
     */
    public Map<Integer, Object> getBinColorOverrides() {
        return binColorOverrides;
    }
    
    
}
