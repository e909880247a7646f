// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: an Activity that creates a
// FlutterEngine in onCreate and hands it to configureFlutterEngine, where the app registers its channels.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The first frame follows the first resume, as when the engine paints into the attached view.
        if (!flutterEngine.getRenderer().isDisplayingFlutterUi()) {
            getWindow().getDecorView().post(() -> flutterEngine.getRenderer().onFirstFrame());
        }
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
