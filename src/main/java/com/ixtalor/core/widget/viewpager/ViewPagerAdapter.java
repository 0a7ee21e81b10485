package com.ixtalor.core.widget.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pages of a ViewPager made of fragments that are already built: each pair holds the page title and
 * its fragment. The fragments go into the child fragment manager given to the constructor.
 */
public class ViewPagerAdapter<T extends Fragment> {

    private final FragmentManager fragmentManager;
    private final List<Pair<String, T>> pages = new ArrayList<>();

    /**
     * The fragments this adapter has put into the fragment manager, each with whether its view is
     * attached now. Kept here because a commit runs later, so isAdded() is not yet true.
     */
    private final Map<Fragment, Boolean> added = new HashMap<>();

    private ViewPager viewPager;

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @SafeVarargs
    public final void setDataChanged(Pair<String, T>... pages) {
        // setDataChanged copies the list's contents, so the array is not held.
        setDataChanged(Arrays.asList(pages));
    }

    /**
     * Replaces all pages; the pager shows the new ones, whether it was set before or after.
     */
    public void setDataChanged(List<Pair<String, T>> pages) {
        this.pages.clear();
        this.pages.addAll(pages);
        if (viewPager != null) {
            // The pager fills its containers from the new list, and update removes fragments no
            // longer listed.
            viewPager.dataSetChanged();
        }
    }

    public int getCount() {
        return pages.size();
    }

    void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Puts the fragments of pages first to last into their page containers (containerIds by
     * position), detaches those further away, and removes those no longer among the pages.
     */
    void update(int[] containerIds, int first, int last) {
        // A new transaction each call; it is committed only if something changed.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        boolean changed = false;

        List<Fragment> current = new ArrayList<>();
        for (Pair<String, T> page : pages) {
            current.add(page.second);
        }
        Iterator<Fragment> iterator = added.keySet().iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            // A fragment dropped from the pages is removed, including one that is only detached
            // now.
            if (!current.contains(fragment)) {
                transaction.remove(fragment);
                iterator.remove();
                changed = true;
            }
        }

        for (int i = 0; i < pages.size(); i++) {
            T fragment = pages.get(i).second;
            Boolean attached = added.get(fragment);
            if (i >= first && i <= last) {
                if (attached == null) {
                    // A fragment listed twice is added once, to the first container in range;
                    // later entries find it attached and are skipped.
                    transaction.add(containerIds[i], fragment);
                } else if (!attached) {
                    // attach puts the fragment back into the container it was first added to, even
                    // if its position has changed since.
                    transaction.attach(fragment);
                } else {
                    continue;
                }
                added.put(fragment, true);
                changed = true;
            } else if (attached != null && attached) {
                transaction.detach(fragment);
                added.put(fragment, false);
                changed = true;
            }
        }
        if (changed) {
            transaction.commit();
        }
    }
}
