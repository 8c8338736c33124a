/*
 * Binds the activity_register layout to typed fields: a begin button, email, phone and password
 * inputs, a title, a mobile-or-email selector row and three text views. inflate builds the view
 * tree and hands its root to bind, which resolves the nine required children and packs them into
 * one immutable holder. Screen code then reads the fields directly and gets the root from getRoot
 * to install it as content. A layout missing any of these views is rejected at bind time instead
 * of failing later on first use.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import z.adv.R;

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Top of the layout tree; getRoot returns this exact object, so the caller installs it and the
   * fields below refer to its descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBeginReg;

  @NonNull
  public final EditText inputEmail;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputPhone;

  @NonNull
  public final TextView screenTitle;

  @NonNull
  public final LinearLayout selectMobileOrEmail;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvMobile;

  @NonNull
  public final TextView tvSupportContact;

  /**
   * Stores references only; no view is modified or looked up here, which keeps construction free
   * of side effects.
   */
  private ActivityRegisterBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBeginReg,
      @NonNull EditText inputEmail, @NonNull EditText inputPassword, @NonNull EditText inputPhone,
      @NonNull TextView screenTitle, @NonNull LinearLayout selectMobileOrEmail,
      @NonNull TextView tvEmail, @NonNull TextView tvMobile, @NonNull TextView tvSupportContact) {
    this.rootView = rootView;
    this.btnBeginReg = btnBeginReg;
    this.inputEmail = inputEmail;
    this.inputPassword = inputPassword;
    this.inputPhone = inputPhone;
    this.screenTitle = screenTitle;
    this.selectMobileOrEmail = selectMobileOrEmail;
    this.tvEmail = tvEmail;
    this.tvMobile = tvMobile;
    this.tvSupportContact = tvSupportContact;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for the detached case, equivalent to passing a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not forwarded to the inflater; with a non-null parent the
    // root still receives that parent's layout params, and the manual addView that follows does
    // the attaching.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. For example, if
    // input_phone is absent, the button, email and password lookups pass, id is set to
    // input_phone's id, and the break skips screenTitle and every later view.
    missingId: {
      id = com.nztproapk.R.id.btn_beginReg;
      Button btnBeginReg = rootView.findViewById(id);
      if (btnBeginReg == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.input_email;
      EditText inputEmail = rootView.findViewById(id);
      if (inputEmail == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.input_password;
      EditText inputPassword = rootView.findViewById(id);
      if (inputPassword == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.input_phone;
      EditText inputPhone = rootView.findViewById(id);
      if (inputPhone == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.screenTitle;
      TextView screenTitle = rootView.findViewById(id);
      if (screenTitle == null) {
        break missingId;
      }

      // This id comes from z.adv.R while most neighbours use com.nztproapk.R; the value stored in
      // id at the moment of failure is what the error reports.
      id = R.id.selectMobileOrEmail;
      LinearLayout selectMobileOrEmail = rootView.findViewById(id);
      if (selectMobileOrEmail == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvEmail;
      TextView tvEmail = rootView.findViewById(id);
      if (tvEmail == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvMobile;
      TextView tvMobile = rootView.findViewById(id);
      if (tvMobile == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvSupportContact;
      TextView tvSupportContact = rootView.findViewById(id);
      if (tvSupportContact == null) {
        break missingId;
      }

      // Only reached after all nine views were found, so every constructor argument is non-null;
      // the cast requires a ConstraintLayout root.
      return new ActivityRegisterBinding((ConstraintLayout) rootView, btnBeginReg, inputEmail,
          inputPassword, inputPhone, screenTitle, selectMobileOrEmail, tvEmail, tvMobile,
          tvSupportContact);
    }
    // Resolves the id left behind by the failed step into its resource name for the message of the
    // NullPointerException thrown next.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
