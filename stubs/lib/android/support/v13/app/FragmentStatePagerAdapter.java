// Stand-in for the support-v13 library (not served by any registry): a PagerAdapter whose pages
// are android.app.Fragments. A page taken out of the pager is removed from the FragmentManager
// and only its saved state is kept, to be given to the fragment made for it again.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager _fragmentManager;
	private FragmentTransaction _curTransaction;
	private final ArrayList<Fragment.SavedState> _savedState = new ArrayList<Fragment.SavedState>();
	private final ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
	private Fragment _currentPrimaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		_fragmentManager = fm;
	}

	/** The fragment for a page that is not in the pager yet. */
	public abstract Fragment getItem(int position);

	private FragmentTransaction transaction() {
		if (_curTransaction == null) {
			_curTransaction = _fragmentManager.beginTransaction();
		}
		return _curTransaction;
	}

	private static <T> void setAt(ArrayList<T> list, int position, T value) {
		while (list.size() <= position) {
			list.add(null);
		}
		list.set(position, value);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < _fragments.size() && _fragments.get(position) != null) {
			return _fragments.get(position);
		}
		Fragment fragment = getItem(position);
		if (position < _savedState.size() && _savedState.get(position) != null) {
			fragment.setInitialSavedState(_savedState.get(position));
		}
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		setAt(_fragments, position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		setAt(_savedState, position, fragment.isAdded() ? _fragmentManager.saveFragmentInstanceState(fragment) : null);
		setAt(_fragments, position, null);
		transaction().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != _currentPrimaryItem) {
			if (_currentPrimaryItem != null) {
				_currentPrimaryItem.setMenuVisibility(false);
				_currentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			_currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (_curTransaction != null) {
			_curTransaction.commitAllowingStateLoss();
			_curTransaction = null;
			_fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/** Saved states under "states", live fragments under "f" + position. */
	@Override
	public Parcelable saveState() {
		// This stub always returns a Bundle and always writes "states", even with no saved states
		// and no added fragments; the support library's adapter returns null in that case and
		// writes "states" only when it has saved states.
		Bundle state = new Bundle();
		state.putParcelableArray("states", _savedState.toArray(new Fragment.SavedState[_savedState.size()]));
		for (int i = 0; i < _fragments.size(); i++) {
			Fragment f = _fragments.get(i);
			if (f != null && f.isAdded()) {
				_fragmentManager.putFragment(state, "f" + i, f);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			_savedState.clear();
			_fragments.clear();
			Parcelable[] states = bundle.getParcelableArray("states");
			if (states != null) {
				for (Parcelable s : states) {
					_savedState.add((Fragment.SavedState) s);
				}
			}
			for (String key : bundle.keySet()) {
				if (key.startsWith("f")) {
					Fragment f = _fragmentManager.getFragment(bundle, key);
					if (f != null) {
						f.setMenuVisibility(false);
						setAt(_fragments, Integer.parseInt(key.substring(1)), f);
					}
				}
			}
		}
	}
}
