// Stand-in for the frag-nav library (com.ncapdevi.fragnav), which no registry serves in the form
// this app calls. Written from this app's callers (kma/tellikma/ScreenNavigator.java): only the
// members they use. Animations for a FragNavController transaction.
package com.ncapdevi.fragnav;

public class FragNavTransactionOptions {
    int enterAnimation;
    int popEnterAnimation;

    public static class Builder {
        private final FragNavTransactionOptions options = new FragNavTransactionOptions();

        public Builder setEnterAnimation(int anim) {
            options.enterAnimation = anim;
            return this;
        }

        public Builder setPopEnterAnimation(int anim) {
            options.popEnterAnimation = anim;
            return this;
        }

        public FragNavTransactionOptions build() {
            return options;
        }
    }
}
