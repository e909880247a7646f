package app.probe;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.app.jiyun.R;

// The launcher art on white, shown over the Flutter content until the first frame.
public final class SplashView extends ImageView {
    // What the splash holds beyond the view: its image, dropped when the splash goes.
    public interface Resource {
        void close();
    }

    public final Resource resource = () -> setImageDrawable(null);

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
