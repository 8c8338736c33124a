// Stand-in for AndroidX's ViewBinding interface (androidx.databinding:viewbinding), which Maven Central
// does not serve: the one member the generated binding classes implement.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
