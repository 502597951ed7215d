/*
 * Callbacks SplashScreenView makes after starting its progress and when loading ends, with
 * success.
 */
package com.evrelio.nswcaravan.enterprise;

public interface SplashScreenViewDelegate {

    void splashScreenProgressLongLoadStarted(SplashScreenView splashScreenView);
    void splashScreenProgressEnded(SplashScreenView splashScreenView, Boolean successful);
}
