package matching;

import android.view.View;

// Matches a view against a set of view classes.
public interface ViewMatcher {
    boolean isInstanceOfAny(View view);
}
