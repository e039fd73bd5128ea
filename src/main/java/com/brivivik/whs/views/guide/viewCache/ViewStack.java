/*
 * Keeps recycled views in last-in-first-out stacks keyed by a name string, so a caller gets back
 * the most recently pushed view of its kind. A stack is created on the first push for a name.
 * Popping an unknown or empty name yields null, and clear empties every stack and drops all names.
 */
package com.brivivik.whs.views.guide.viewCache;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

public class ViewStack
{
    private HashMap<String, Deque<View>> stackMap;

    public ViewStack()
    {
        stackMap = new HashMap<>();
    }

    public void pushView(String viewName, View view)
    {
        Deque<View> stack = stackMap.get(viewName);
        if (stack == null)
        {
            stack = new ArrayDeque<>();
            stackMap.put(viewName, stack);
        }

        stack.push(view);
    }

    public View popView(String viewName)
    {
        Deque<View> stack = stackMap.get(viewName);
        if (stack == null)
        {
            return null;
        }
        if (stack.isEmpty())
        {
            return null;
        }

        return stack.pop();
    }

    public void clear()
    {
        for (Deque<View> viewStack : stackMap.values())
        {
            viewStack.clear();
        }
        stackMap.clear();
    }
}
