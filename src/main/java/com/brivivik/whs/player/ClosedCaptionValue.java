/*
 * Holds a Boolean flag paired with a float value, set through the two-argument constructor or the
 * setters; the no-argument constructor leaves the flag null and the value 0.
 */
package com.brivivik.whs.player;

public class ClosedCaptionValue {
    /**
     * Boxed, so getFlag can return null and callers must check before unboxing it.
     */
    private Boolean _customLibraryValue;
    private float _value;

    public ClosedCaptionValue() {
    }

    public ClosedCaptionValue(Boolean newFlag, float newValue) {
        _customLibraryValue = newFlag;
        _value = newValue;
    }

    public void setFalg(Boolean newFlag) {
        _customLibraryValue = newFlag;
    }

    public void setValue(float newValue) {
        _value = newValue;
    }

    public Boolean getFlag() {
        return _customLibraryValue;
    }

    public float getValue() {
        return _value;
    }
}
