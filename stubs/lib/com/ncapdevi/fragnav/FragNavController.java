// Stand-in for the frag-nav library (com.ncapdevi.fragnav), which no registry serves in the form
// this app calls. Written from this app's callers (kma/tellikma/ScreenNavigator.java,
// HomeActivity.java): one fragment stack kept on a FragmentManager in one container, with only the
// members they use. Every transaction is executed at once, so getCurrentFrag is right straight
// after a push or pop.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

public class FragNavController {
    public static final int TAB1 = 0;
    /** Hide strategy: 0 = detach the covered fragment, 1 = hide it (its view stays). */
    private static final int HIDE = 1;

    private static final String KEY_STACK = "fragnav.stack";
    private static final String KEY_COUNTER = "fragnav.counter";

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);

        int getNumberOfRootFragments();
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public enum TransactionType {
        PUSH,
        POP,
        REPLACE
    }

    private final FragmentManager fragmentManager;
    private final int containerId;
    private RootFragmentListener rootFragmentListener;
    private TransactionListener transactionListener;
    private int hideStrategy = 0;
    private int index = TAB1;
    private int counter = 0;
    // fragment tags, root first
    private ArrayList<String> stack = new ArrayList<>();
    // fragments added by this instance (found even before the manager has run the add)
    private final HashMap<String, Fragment> fragments = new HashMap<>();

    public FragNavController(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void setRootFragmentListener(RootFragmentListener rootFragmentListener) {
        this.rootFragmentListener = rootFragmentListener;
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    public void setFragmentHideStrategy(int hideStrategy) {
        this.hideStrategy = hideStrategy;
    }

    /**
     * With a saved state the stack of tags is restored; the fragments themselves were already
     * re-attached by the FragmentManager, so nothing is added again. Otherwise the root fragment
     * from the listener is added.
     */
    public void initialize(int index, Bundle savedInstanceState) {
        this.index = index;
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(KEY_STACK) != null) {
            stack = savedInstanceState.getStringArrayList(KEY_STACK);
            counter = savedInstanceState.getInt(KEY_COUNTER);
            if (!stack.isEmpty() && fragmentManager.findFragmentByTag(stack.get(stack.size() - 1)) != null)
                return;
        }
        stack = new ArrayList<>();
        Fragment root = rootFragmentListener.getRootFragment(index);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(containerId, root, newTag(root));
        execute(ft);
        if (transactionListener != null)
            transactionListener.onTabTransaction(root, index);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(KEY_STACK, new ArrayList<>(stack));
        outState.putInt(KEY_COUNTER, counter);
    }

    public Fragment getCurrentFrag() {
        if (stack.isEmpty())
            return null;
        return getFragment(stack.get(stack.size() - 1));
    }

    public boolean isRootFragment() {
        return stack.size() <= 1;
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    public void pushFragment(Fragment fragment, FragNavTransactionOptions options) {
        if (fragment == null)
            return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (options != null)
            ft.setCustomAnimations(options.enterAnimation, 0);
        Fragment current = getCurrentFrag();
        if (current != null) {
            if (hideStrategy == HIDE)
                ft.hide(current);
            else
                ft.detach(current);
        }
        ft.add(containerId, fragment, newTag(fragment));
        execute(ft);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
    }

    public void popFragment(FragNavTransactionOptions options) {
        popFragments(1, options);
    }

    /** Pops up to depth fragments; the root fragment always stays. */
    public void popFragments(int depth, FragNavTransactionOptions options) {
        int n = Math.min(depth, stack.size() - 1);
        if (n <= 0)
            return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (options != null)
            ft.setCustomAnimations(options.popEnterAnimation, 0);
        for (int i = 0; i < n; i++) {
            String tag = stack.remove(stack.size() - 1);
            Fragment f = getFragment(tag);
            if (f != null)
                ft.remove(f);
            fragments.remove(tag);
        }
        Fragment current = getCurrentFrag();
        if (current == null) {
            // the fragment under the popped ones is gone: its place is taken by a new root
            stack.clear();
            current = rootFragmentListener.getRootFragment(index);
            ft.add(containerId, current, newTag(current));
        } else if (hideStrategy == HIDE)
            ft.show(current);
        else
            ft.attach(current);
        execute(ft);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(current, TransactionType.POP);
    }

    /** Pops everything above the root fragment. */
    public void clearStack() {
        if (stack.size() > 1)
            popFragments(stack.size() - 1, null);
    }

    /** Replaces the top fragment (the root, when it is the only one). */
    public void replaceFragment(Fragment fragment, FragNavTransactionOptions options) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (options != null)
            ft.setCustomAnimations(options.enterAnimation, 0);
        if (!stack.isEmpty()) {
            String tag = stack.remove(stack.size() - 1);
            Fragment current = getFragment(tag);
            if (current != null)
                ft.remove(current);
            fragments.remove(tag);
        }
        ft.add(containerId, fragment, newTag(fragment));
        execute(ft);
        if (transactionListener != null)
            transactionListener.onFragmentTransaction(fragment, TransactionType.REPLACE);
    }

    private String newTag(Fragment fragment) {
        String tag = fragment.getClass().getName() + "#" + (++counter);
        stack.add(tag);
        fragments.put(tag, fragment);
        return tag;
    }

    private Fragment getFragment(String tag) {
        Fragment f = fragmentManager.findFragmentByTag(tag);
        return f != null ? f : fragments.get(tag);
    }

    private void execute(FragmentTransaction ft) {
        ft.commit();
        try {
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // called while the manager runs transactions: it runs this one in the same pass
        }
    }
}
