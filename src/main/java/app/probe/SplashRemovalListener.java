/*
 * Waits for the renderer to report that Flutter UI is shown, then unregisters itself, runs onDone
 * and removes the host's splash view; the no-longer-displayed event is ignored.
 */
package app.probe;

import app.runner.DispatchRunnable;

public final class SplashRemovalListener implements io.flutter.embedding.engine.renderer.FlutterUiDisplayListener {
    public final HostLayout host;
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final DispatchRunnable onDone;

    public SplashRemovalListener(HostLayout host, io.flutter.embedding.engine.renderer.FlutterRenderer renderer, DispatchRunnable onDone) {
        this.host = host;
        this.renderer = renderer;
        this.onDone = onDone;
    }

    @Override
    public final void onFlutterUiNoLongerDisplayed() {
    }

    @Override
    public final void onFlutterUiDisplayed() {
        // Unregistering first makes this a one-shot listener, so later display events no longer
        // reach it.
        this.renderer.removeIsDisplayingFlutterUiListener(this);
        this.onDone.run();
        final HostLayout hostLayout = this.host;
        // Tear down the splash view unless the content view is itself a splash view.
        if (!(hostLayout.contentView instanceof SplashView)) {
            SplashView splash = hostLayout.splashView;
            if (splash != null) {
                splash.stop();
                // The field is read again after stop(), and the view's resource is closed before
                // the view is removed; clearing the field lets any repeat teardown skip it.
                SplashView current = hostLayout.splashView;
                if (current != null) {
                    current.resource.close();
                    hostLayout.removeView(hostLayout.splashView);
                    hostLayout.splashView = null;
                }
            }
        }
    }
}
