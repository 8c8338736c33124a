/*
 * Binds activity_entry: inflate creates the view tree and hands it to bind, which looks up the
 * three required children by id and returns a binding holding them with the root. Callers use
 * getRoot as the content view and the public fields to reach the button and texts.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import z.adv.R;

/**
 * Binding for activity_entry, with three required child views checked by bind.
 */
public final class ActivityEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button openHostSelection;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView tvSupportContact;

  private ActivityEntryBinding(@NonNull LinearLayout rootView, @NonNull Button openHostSelection,
      @NonNull TextView statusText, @NonNull TextView tvSupportContact) {
    this.rootView = rootView;
    this.openHostSelection = openHostSelection;
    this.statusText = statusText;
    this.tvSupportContact = tvSupportContact;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no layout params from a parent apply to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added by hand below; a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEntryBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding that view's id, so
    // the exception names the first missing view.
    missingId: {
      id = R.id.openHostSelection;
      Button openHostSelection = rootView.findViewById(id);
      if (openHostSelection == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tvSupportContact;
      TextView tvSupportContact = rootView.findViewById(id);
      if (tvSupportContact == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout.
      return new ActivityEntryBinding((LinearLayout) rootView, openHostSelection, statusText,
          tvSupportContact);
    }
    // Turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
