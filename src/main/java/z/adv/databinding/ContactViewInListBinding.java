/*
 * Binds the contact_view_in_list layout, which pairs a contact text with a messenger icon. The
 * inflate overloads build the tree and pass it to bind. bind finds both children by id and wraps
 * them with the root. If either child is missing, bind throws with that view's resource name.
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

public final class ContactViewInListBinding implements ViewBinding {
  /**
   * ConstraintLayout root returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView contactText;

  @NonNull
  public final ImageView messengerIcon;

  private ContactViewInListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView contactText, @NonNull ImageView messengerIcon) {
    this.rootView = rootView;
    this.contactText = contactText;
    this.messengerIcon = messengerIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactViewInListBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent, no layout params from a parent, and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactViewInListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and attaching manually keeps inflation and attachment separate; a null parent
    // is valid only when attachToParent is false.
    View root = inflater.inflate(R.layout.contact_view_in_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactViewInListBinding bind(@NonNull View rootView) {
    int id;
    // contactText is searched first, then messengerIcon; whichever is missing first leaves its id
    // in id for the error path.
    missingId: {
      id = R.id.contactText;
      TextView contactText = rootView.findViewById(id);
      if (contactText == null) {
        break missingId;
      }

      id = R.id.messengerIcon;
      ImageView messengerIcon = rootView.findViewById(id);
      if (messengerIcon == null) {
        break missingId;
      }

      // Both views were found; the root must be a ConstraintLayout or the cast throws.
      return new ContactViewInListBinding((ConstraintLayout) rootView, contactText, messengerIcon);
    }
    // Resolves the missing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
