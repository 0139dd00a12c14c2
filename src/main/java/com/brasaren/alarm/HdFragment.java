/*
 * Hands out one fragment per class and id from a static map, creating and registering it on first
 * request and storing the id in its arguments so the same key is rebuilt after the FragmentManager
 * recreates it. The lifecycle methods keep the map in step with live instances. The remaining
 * methods are page hooks whose defaults decline or report nothing handled, until a subclass
 * overrides them.
 */
package com.brasaren.alarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Base of the pager fragments. getInstanceOf hands back the live instance per class and id, so
 * the activities reach the current page through their adapter's getItem. A fragment registers
 * itself in onCreate, which also covers instances the FragmentManager recreates from saved state,
 * and drops out in onDestroy.
 */
public class HdFragment extends Fragment {
    /**
     * Argument key under which getInstanceOf stores the id and onCreate reads it back.
     */
    private static final String KEY_INSTANCE_ID = "HdFragment.instanceId";

    /**
     * Keyed by key(cls, id); an entry holds whichever instance getInstanceOf or onCreate put there
     * last.
     */
    private static final HashMap<String, HdFragment> instances = new HashMap<String, HdFragment>();

    /**
     * The id passed to getInstanceOf, kept in the arguments so a recreated fragment gets it back.
     */
    protected int mInstanceId;

    public static <T extends HdFragment> T getInstanceOf(Class<T> cls) {
        // Id 0 is also the id onCreate falls back to for a fragment without arguments, so both
        // meet under the same key.
        return getInstanceOf(cls, 0);
    }

    @SuppressWarnings("unchecked")
    public static <T extends HdFragment> T getInstanceOf(Class<T> cls, int id) {
        String key = key(cls, id);
        HdFragment fragment = instances.get(key);
        if (fragment == null) {
            try {
                // newInstance needs a public no-argument constructor; any failure is rethrown as
                // the fragment's unchecked InstantiationException.
                fragment = cls.newInstance();
            } catch (Exception e) {
                throw new InstantiationException("Unable to instantiate fragment " + cls.getName(), e);
            }
            Bundle args = new Bundle();
            args.putInt(KEY_INSTANCE_ID, id);
            fragment.setArguments(args);
            // Set directly as well, because onCreate has not run yet and the caller may read the
            // id before it does.
            fragment.mInstanceId = id;
            instances.put(key, fragment);
        }
        // The cast holds because the key carries the exact class name, and both getInstanceOf and
        // onCreate store an instance of exactly that class.
        return (T) fragment;
    }

    private static String key(Class<?> cls, int id) {
        // A class named a.B with id 3 gives "a.B#3".
        return cls.getName() + "#" + id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mInstanceId = args.getInt(KEY_INSTANCE_ID, 0);
        }
        // Overwrites any entry for the key, so a restored instance replaces the one that existed
        // before recreation.
        instances.put(key(getClass(), mInstanceId), this);
    }

    @Override
    public void onDestroy() {
        String key = key(getClass(), mInstanceId);
        // Identity check: if a newer instance already registered under this key, the old one's
        // destroy leaves it in place.
        if (instances.get(key) == this) {
            instances.remove(key);
        }
        super.onDestroy();
    }

    /**
     * Tells the page it became the selected one, or stopped being it.
     */
    public void onSelected(boolean selected) {
    }

    /**
     * Returns true when the back key was consumed.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns true when the dock signal was handled and needs no further processing.
     */
    public boolean onReceiveDockSignal(int signal) {
        return false;
    }

    /**
     * Returns false when the page declines the sleep level.
     */
    public boolean gotoSleep(int level) {
        return false;
    }

    /**
     * The page's smart silence indicator, or null if it has none.
     */
    public TextView getSmartSilenceView() {
        return null;
    }
}
