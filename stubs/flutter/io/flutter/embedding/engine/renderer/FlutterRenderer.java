// Stand-in for Flutter's io.flutter.embedding.engine.renderer.FlutterRenderer: nothing is drawn here; it
// tells its listeners when the first frame is reported, as the real renderer does after Flutter paints.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    private final List<FlutterUiDisplayListener> listeners = new ArrayList<>();
    private boolean displayingFlutterUi;

    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        // A listener added after the first frame hears of it at once.
        if (displayingFlutterUi) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    public boolean isDisplayingFlutterUi() {
        return displayingFlutterUi;
    }

    // Called when the first frame is on screen; listeners may remove themselves while being told.
    public void onFirstFrame() {
        displayingFlutterUi = true;
        for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
            listener.onFlutterUiDisplayed();
        }
    }
}
