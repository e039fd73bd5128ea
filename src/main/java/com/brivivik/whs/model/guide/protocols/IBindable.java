package com.brivivik.whs.model.guide.protocols;

import android.database.Cursor;

/**
 * Contract for models that fill themselves from a cursor and expose an identity.
 */
public interface IBindable
{
    /**
     * All objects that can have their properties updated or bound to a cursor should fallback on this. This allows
     * for the objects to bind properly.
     *
     * @param cursor The cursor containing the data.
     */
    void bind(Cursor cursor);

    /**
     * @return The identity.
     */
    String getIdentity();
}
