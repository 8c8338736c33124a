/*
 * Binds the app_view_in_list layout, whose name suggests one entry of a list: an app name text, an
 * enabled switch, a reinstall chip with a reinstall-required text, a room icon and a Lottie
 * animation view behind the switch. Both inflate overloads build a fresh tree and call bind. bind
 * resolves all six children and returns them with the root in one holder. Every id here comes from
 * z.adv.R, and a missing view makes bind throw with its name.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.chip.Chip;

import z.adv.R;

public final class AppViewInListBinding implements ViewBinding {
  /**
   * Root returned by getRoot; a caller adding the entry to a container adds this view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appName;

  @NonNull
  public final Switch enabled;

  @NonNull
  public final Chip reinstallBtn;

  @NonNull
  public final TextView reinstallRequired;

  @NonNull
  public final ImageView roomIcon;

  /**
   * A Lottie animation view, looked up by id like the other fields.
   */
  @NonNull
  public final LottieAnimationView switchBackgroundView;

  private AppViewInListBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appName,
      @NonNull Switch enabled, @NonNull Chip reinstallBtn, @NonNull TextView reinstallRequired,
      @NonNull ImageView roomIcon, @NonNull LottieAnimationView switchBackgroundView) {
    this.rootView = rootView;
    this.appName = appName;
    this.enabled = enabled;
    this.reinstallBtn = reinstallBtn;
    this.reinstallRequired = reinstallRequired;
    this.roomIcon = roomIcon;
    this.switchBackgroundView = switchBackgroundView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppViewInListBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppViewInListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // For the three-argument form, parent supplies layout params during inflation; attaching only
    // happens below when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.app_view_in_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppViewInListBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups in field order; the first one that returns null ends the block with id set to
    // that view's id. For example, if reinstallBtn is absent, appName and enabled are found and
    // the remaining three are skipped.
    missingId: {
      id = R.id.appName;
      TextView appName = rootView.findViewById(id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.enabled;
      Switch enabled = rootView.findViewById(id);
      if (enabled == null) {
        break missingId;
      }

      id = R.id.reinstallBtn;
      Chip reinstallBtn = rootView.findViewById(id);
      if (reinstallBtn == null) {
        break missingId;
      }

      id = R.id.reinstallRequired;
      TextView reinstallRequired = rootView.findViewById(id);
      if (reinstallRequired == null) {
        break missingId;
      }

      id = R.id.roomIcon;
      ImageView roomIcon = rootView.findViewById(id);
      if (roomIcon == null) {
        break missingId;
      }

      id = R.id.switchBackgroundView;
      LottieAnimationView switchBackgroundView = rootView.findViewById(id);
      if (switchBackgroundView == null) {
        break missingId;
      }

      // All six views exist here; the root must be a ConstraintLayout for the cast to succeed.
      return new AppViewInListBinding((ConstraintLayout) rootView, appName, enabled, reinstallBtn,
          reinstallRequired, roomIcon, switchBackgroundView);
    }
    // Names the missing view in the exception so a layout mismatch is easy to trace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
