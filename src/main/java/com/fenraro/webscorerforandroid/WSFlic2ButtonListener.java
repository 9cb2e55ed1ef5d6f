/*
 * Adds two plain boolean flags, ignoreClicks and dismissed, to the Flic 2 library's button
 * listener; this class only stores them and nothing here acts on them.
 */
package com.fenraro.webscorerforandroid;

import io.flic.flic2libandroid.Flic2ButtonListener;

public class WSFlic2ButtonListener extends Flic2ButtonListener {
    private boolean ignoreClicks;
    private boolean dismissed;

    public boolean isIgnoreClicks() {
        return ignoreClicks;
    }

    public void setIgnoreClicks(boolean ignoreClicks) {
        this.ignoreClicks = ignoreClicks;
    }

    public boolean isIgnoreDlgDismissed() {
        return dismissed;
    }

    public void setIgnoreDlgDismissed(boolean aDismissed) {
        this.dismissed = aDismissed;
    }

}
