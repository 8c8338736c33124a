/*
 * Binds the activity_register_verify layout, which holds a verify button, a code input field, a
 * title image and two text views. The inflate overloads create the view tree and pass its root to
 * bind. bind looks up each of the five children and returns a holder whose fields are all
 * non-null. If a child cannot be found, bind throws with the name of the first missing id.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import z.adv.R;

public final class ActivityRegisterVerifyBinding implements ViewBinding {
  /**
   * Root returned by getRoot; fixed at construction like every other field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnVerify;

  @NonNull
  public final EditText inputCode;

  /**
   * Despite its name, this is an ImageView, matching the type that bind looks up for this id.
   */
  @NonNull
  public final ImageView screenTitle;

  @NonNull
  public final TextView tvSupportContact;

  @NonNull
  public final TextView tvVerify;

  /**
   * Only bind calls this, after each view has been found.
   */
  private ActivityRegisterVerifyBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnVerify, @NonNull EditText inputCode, @NonNull ImageView screenTitle,
      @NonNull TextView tvSupportContact, @NonNull TextView tvVerify) {
    this.rootView = rootView;
    this.btnVerify = btnVerify;
    this.inputCode = inputCode;
    this.screenTitle = screenTitle;
    this.tvSupportContact = tvSupportContact;
    this.tvVerify = tvVerify;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; attaching is done explicitly below, so a null parent is
    // fine only while attachToParent is false.
    View root = inflater.inflate(R.layout.activity_register_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterVerifyBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, which is how the error path knows which view failed;
    // the order is button, code input, title, support text, then verify text.
    missingId: {
      id = com.nztproapk.R.id.btn_verify;
      Button btnVerify = rootView.findViewById(id);
      if (btnVerify == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.input_code;
      EditText inputCode = rootView.findViewById(id);
      if (inputCode == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.screenTitle;
      ImageView screenTitle = rootView.findViewById(id);
      if (screenTitle == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvSupportContact;
      TextView tvSupportContact = rootView.findViewById(id);
      if (tvSupportContact == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvVerify;
      TextView tvVerify = rootView.findViewById(id);
      if (tvVerify == null) {
        break missingId;
      }

      // All five lookups succeeded here; the root must be a ConstraintLayout or the cast throws.
      return new ActivityRegisterVerifyBinding((ConstraintLayout) rootView, btnVerify, inputCode,
          screenTitle, tvSupportContact, tvVerify);
    }
    // Maps the failing id to its resource name to build the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
