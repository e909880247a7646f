package app.probe;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

// The activity's root: the Flutter content, covered by a splash view until the first frame.
public final class HostLayout extends FrameLayout {
    public final View contentView;
    public SplashView splashView;

    public HostLayout(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
        addView(contentView);
        splashView = new SplashView(context);
        addView(splashView);
    }
}
