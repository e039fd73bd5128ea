/*
 * Declares the fetch action and its request flags, where INITIAL 0x7 is the bitwise OR of 0x1, 0x2
 * and 0x4.
 */
package com.brivivik.whs.model.dvr.remote;

public interface IDVRGetAction extends IDVRAction {

    enum EDVRGetActionFlags {

        DVR_GET_INITIAL(0x7),
        DVR_GET_RECORDINGS(0x1),
        DVR_GET_TRANSCODER(0x2),
        DVR_GET_DEFAULTS(0x4);

        private long _value;

        EDVRGetActionFlags(long val) {
            _value = val;
        }

        public long getValue() { return _value; }
    }
}
