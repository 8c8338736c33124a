/*
 * Binds the views of the activity_poker_app_connected layout to typed final fields, so screen code
 * can reach its image views, buttons and text views without looking them up itself. Both inflate
 * overloads end in bind, and callers holding an already inflated root can call bind directly. bind
 * resolves every required view once, in a fixed order. The resulting object holds those references
 * for as long as the caller keeps it. If any view is absent, construction stops with an exception
 * that names the first missing id.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import z.adv.R;

public final class ActivityPokerAppConnectedBinding implements ViewBinding {
  /**
   * Root of the inflated layout, handed out by getRoot; the child views are exposed separately
   * through the public fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appIconImageView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final AppCompatButton disconnectPokerAppButton;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final TextView openAppTextView;

  @NonNull
  public final AppCompatButton openPokerAppButton;

  @NonNull
  public final TextView textView13;

  /**
   * Private so that instances only come out of bind, which has already checked every argument for
   * null.
   */
  private ActivityPokerAppConnectedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView appIconImageView, @NonNull ImageView backButton,
      @NonNull AppCompatButton disconnectPokerAppButton, @NonNull ImageView imageView6,
      @NonNull TextView openAppTextView, @NonNull AppCompatButton openPokerAppButton,
      @NonNull TextView textView13) {
    this.rootView = rootView;
    this.appIconImageView = appIconImageView;
    this.backButton = backButton;
    this.disconnectPokerAppButton = disconnectPokerAppButton;
    this.imageView6 = imageView6;
    this.openAppTextView = openAppTextView;
    this.openPokerAppButton = openPokerAppButton;
    this.textView13 = textView13;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPokerAppConnectedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root view gets no parent-derived layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPokerAppConnectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the attach happens below, so parent may
    // supply layout params during inflation while attaching stays under this method's control;
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_poker_app_connected, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPokerAppConnectedBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id in id before searching, so a break leaves id holding exactly the id
    // that failed. Lookups stop at the first absent view; for example, if backButton is missing,
    // appIconImageView is found and the later views are never searched.
    missingId: {
      id = com.nztproapk.R.id.appIconImageView;
      ImageView appIconImageView = rootView.findViewById(id);
      if (appIconImageView == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.backButton;
      ImageView backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.disconnectPokerAppButton;
      AppCompatButton disconnectPokerAppButton = rootView.findViewById(id);
      if (disconnectPokerAppButton == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = rootView.findViewById(id);
      if (imageView6 == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.openAppTextView;
      TextView openAppTextView = rootView.findViewById(id);
      if (openAppTextView == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.openPokerAppButton;
      AppCompatButton openPokerAppButton = rootView.findViewById(id);
      if (openPokerAppButton == null) {
        break missingId;
      }

      id = R.id.textView13;
      TextView textView13 = rootView.findViewById(id);
      if (textView13 == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast requires the layout root to be a
      // ConstraintLayout and throws ClassCastException otherwise.
      return new ActivityPokerAppConnectedBinding((ConstraintLayout) rootView, appIconImageView,
          backButton, disconnectPokerAppButton, imageView6, openAppTextView, openPokerAppButton,
          textView13);
    }
    // Converts the numeric id of the missing view into its full resource name, in package:id/entry
    // form, so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
