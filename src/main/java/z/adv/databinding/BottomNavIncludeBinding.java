/*
 * Binds the bottom_nav_include layout, whose root is itself a BottomNavigationView. Unlike the
 * other bindings, bind performs no id lookups: it casts the root and stores it twice, as the root
 * and as bottomNavigation, so both always refer to the same object.
 */
package z.adv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import z.adv.R;

public final class BottomNavIncludeBinding implements ViewBinding {
  /**
   * Same instance as bottomNavigation.
   */
  @NonNull
  private final BottomNavigationView rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  private BottomNavIncludeBinding(@NonNull BottomNavigationView rootView,
      @NonNull BottomNavigationView bottomNavigation) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
  }

  @Override
  @NonNull
  public BottomNavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomNavIncludeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomNavIncludeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; the manual addView below needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_nav_include, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomNavIncludeBinding bind(@NonNull View rootView) {
    // An explicit null check is needed here because no findViewById call runs on rootView to fail
    // first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a BottomNavigationView.
    BottomNavigationView bottomNavigation = (BottomNavigationView) rootView;

    return new BottomNavIncludeBinding((BottomNavigationView) rootView, bottomNavigation);
  }
}
