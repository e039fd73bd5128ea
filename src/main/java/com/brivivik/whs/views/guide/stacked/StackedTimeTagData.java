/*
 * Carries the adapter position that a column view holds as its tag.
 */
package com.brivivik.whs.views.guide.stacked;

public class StackedTimeTagData
{
    private int _position;

    public int getPosition()
    {
        return _position;
    }

    public void setPosition(int position)
    {
        _position = position;
    }
}
