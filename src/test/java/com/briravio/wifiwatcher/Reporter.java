/*
 * A callback for the channel analysis and the security check alike that runs one action on
 * either report, so a test can act from the worker while its run is still going.
 */
package com.briravio.wifiwatcher;

import androidx.annotation.NonNull;

final class Reporter implements WifiChannelAnalyzer.Callback, WifiSecurityAnalyzer.Callback {
    private final Runnable action;

    Reporter(Runnable action) {
        this.action = action;
    }

    @Override
    public void onComplete(WifiChannelAnalyzer.Result result) {
        action.run();
    }

    @Override
    public void onComplete(@NonNull WifiSecurityAnalyzer.Result result) {
        action.run();
    }

    @Override
    public void onError(@NonNull String message) {
        action.run();
    }
}
