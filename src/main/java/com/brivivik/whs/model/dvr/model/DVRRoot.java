/*
 * Base for DVR model objects. It holds a string identity and a weak reference to the owning
 * manager, and defines equality, hashing and ordering by identity alone.
 */
package com.brivivik.whs.model.dvr.model;

import com.brivivik.whs.model.dvr.IDVRManager;

import java.lang.ref.WeakReference;

public abstract class DVRRoot implements IDVRRoot {
    protected String _identity;
    /**
     * Weak, so these objects do not keep the manager alive; getDvr returns null once the manager
     * is collected, or when the no-argument constructor left this unset.
     */
    private WeakReference<IDVRManager> _dvr;

    public DVRRoot(IDVRManager dvr, String identity) {
        _dvr = new WeakReference<>(dvr);
        _identity = identity;
    }

    public DVRRoot() {}

    @Override public IDVRManager getDvr() {
        if (_dvr != null) {
            return _dvr.get();
        }

        return null;
    }

    @Override public String getIdentity() { return _identity; }

    /**
     * Throws NullPointerException if this object's identity is null.
     */
    @Override public int compareIdentity(DVRRoot r) { return _identity.compareTo(r.getIdentity()); }

    @Override public int hashCode() {
        int result = 37;

        if (_identity != null) {
            result = (result * 17) + _identity.hashCode();
        }

        return result;
    }

    /**
     * Objects of any two DVRRoot subclasses with the same identity are equal, consistent with
     * hashCode; two null identities are also equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof DVRRoot)) {
            return false;
        }

        DVRRoot other = (DVRRoot) o;

        return _identity == null ? other._identity == null : _identity.equals(other._identity);
    }
}
