package app.probe;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.app.jiyun.R;

import java.io.Closeable;

// The launcher art on white, shown over the Flutter content until the first frame.
public final class SplashView extends ImageView {
    // Drops the splash image once the view is done with it.
    public final Closeable resource = () -> setImageDrawable(null);

    public SplashView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setScaleType(ScaleType.CENTER);
        setImageResource(R.mipmap.ic_launcher_foreground);
    }

    // Stops showing the splash.
    public void stop() {
        setVisibility(View.GONE);
    }
}
