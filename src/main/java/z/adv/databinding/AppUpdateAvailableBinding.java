/*
 * Binds the app_update_available layout, made up of an icon, a download text and an update label.
 * Its inflate overloads build the view tree and delegate to bind. bind finds all three children
 * and returns them in a single holder. A missing child stops binding with an exception naming its
 * id.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import z.adv.R;

public final class AppUpdateAvailableBinding implements ViewBinding {
  /**
   * Root view returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView circleIcon;

  @NonNull
  public final TextView downloadNewVersion;

  @NonNull
  public final TextView updateAvailableLabel;

  private AppUpdateAvailableBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView circleIcon, @NonNull TextView downloadNewVersion,
      @NonNull TextView updateAvailableLabel) {
    this.rootView = rootView;
    this.circleIcon = circleIcon;
    this.downloadNewVersion = downloadNewVersion;
    this.updateAvailableLabel = updateAvailableLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppUpdateAvailableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred past inflation so the parent only provides layout params here; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.app_update_available, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppUpdateAvailableBinding bind(@NonNull View rootView) {
    int id;
    // Three lookups in order, circleIcon first; each writes id before searching, so the error path
    // can name the exact view that is missing.
    missingId: {
      id = R.id.circleIcon;
      ImageView circleIcon = rootView.findViewById(id);
      if (circleIcon == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.downloadNewVersion;
      TextView downloadNewVersion = rootView.findViewById(id);
      if (downloadNewVersion == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.updateAvailableLabel;
      TextView updateAvailableLabel = rootView.findViewById(id);
      if (updateAvailableLabel == null) {
        break missingId;
      }

      // Every lookup succeeded; the cast assumes a ConstraintLayout root.
      return new AppUpdateAvailableBinding((ConstraintLayout) rootView, circleIcon,
          downloadNewVersion, updateAvailableLabel);
    }
    // Converts the failing id into its resource name for the thrown message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
