/*
 * Binds the activity_tune_text_appearance layout: a color picker, two seek bars and a sample text
 * view, all under a LinearLayout root. The inflate overloads build the tree and end in bind, which
 * resolves each control by id and returns them together. The caller's screen code reads the seek
 * bars and picker through these fields and shows the result on tvExample. A missing control makes
 * bind throw with its resource name.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.rarepebble.colorpicker.ColorPickerView;

import z.adv.R;

public final class ActivityTuneTextAppearanceBinding implements ViewBinding {
  /**
   * Unlike most bindings here, the root is a LinearLayout, and getRoot returns that type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Color picker view from the rarepebble colorpicker library, found by id like the platform
   * widgets.
   */
  @NonNull
  public final ColorPickerView colorPicker;

  @NonNull
  public final SeekBar seekBarTextSize;

  @NonNull
  public final SeekBar seekBarTextStyle;

  @NonNull
  public final TextView tvExample;

  private ActivityTuneTextAppearanceBinding(@NonNull LinearLayout rootView,
      @NonNull ColorPickerView colorPicker, @NonNull SeekBar seekBarTextSize,
      @NonNull SeekBar seekBarTextStyle, @NonNull TextView tvExample) {
    this.rootView = rootView;
    this.colorPicker = colorPicker;
    this.seekBarTextSize = seekBarTextSize;
    this.seekBarTextStyle = seekBarTextStyle;
    this.tvExample = tvExample;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTuneTextAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTuneTextAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; attachToParent is honoured manually below, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_tune_text_appearance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTuneTextAppearanceBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is colorPicker, seekBarTextSize, seekBarTextStyle, tvExample; if, for example,
    // seekBarTextStyle is absent, id ends as its id and tvExample is never searched.
    missingId: {
      id = com.nztproapk.R.id.colorPicker;
      ColorPickerView colorPicker = rootView.findViewById(id);
      if (colorPicker == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.seekBarTextSize;
      SeekBar seekBarTextSize = rootView.findViewById(id);
      if (seekBarTextSize == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.seekBarTextStyle;
      SeekBar seekBarTextStyle = rootView.findViewById(id);
      if (seekBarTextStyle == null) {
        break missingId;
      }

      id = com.nztproapk.R.id.tvExample;
      TextView tvExample = rootView.findViewById(id);
      if (tvExample == null) {
        break missingId;
      }

      // Reached only with all four controls found; the root must be a LinearLayout or this cast
      // throws ClassCastException.
      return new ActivityTuneTextAppearanceBinding((LinearLayout) rootView, colorPicker,
          seekBarTextSize, seekBarTextStyle, tvExample);
    }
    // Reports the first absent control by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
