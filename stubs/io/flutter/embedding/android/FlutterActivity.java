// Stand-in for the Flutter engine's FlutterActivity (a host program no registry serves here).
// It creates the engine and lets the app configure it before onCreate returns, as the real one does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine whose messenger Flutter's side (the README's start, the tests) talks through. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
