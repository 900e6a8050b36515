/*
 * Wraps the views of the fragment_swipe_card layout in final typed fields so callers reach them
 * without repeated lookups. Either inflate overload builds the layout and passes its root to bind,
 * or a caller runs bind on a root it already has. bind finds each required child by id and then
 * builds the binding, or it throws an exception that names the first id it could not find.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

import com.airbnb.lottie.LottieAnimationView;

public final class FragmentSwipeCardBinding implements ViewBinding {
  /**
   * Layout root, and the value getRoot returns; bind casts the given view to ConstraintLayout only
   * after all five children are found, so a root of another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnInputCardNumber;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final View view1;

  @NonNull
  public final View view2;

  private FragmentSwipeCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnInputCardNumber, @NonNull LottieAnimationView lottieAnimationView,
      @NonNull TextView textView3, @NonNull View view1, @NonNull View view2) {
    this.rootView = rootView;
    this.btnInputCardNumber = btnInputCardNumber;
    this.lottieAnimationView = lottieAnimationView;
    this.textView3 = textView3;
    this.view1 = view1;
    this.view2 = view2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSwipeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSwipeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the inflater still uses parent to build the root's layout
    // params but returns the layout root itself rather than parent, which bind needs; attaching is
    // done by hand below.
    View root = inflater.inflate(R.layout.fragment_swipe_card, parent, false);
    // attachToParent true with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSwipeCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Every lookup stores its id before searching, so after a break the variable id still holds
    // the id that failed; findViewById also matches rootView itself, not only its descendants.
    missingId: {
      id = R.id.btn_input_card_number;
      Button btnInputCardNumber = rootView.findViewById(id);
      if (btnInputCardNumber == null) {
        break missingId;
      }

      id = R.id.lottieAnimationView;
      LottieAnimationView lottieAnimationView = rootView.findViewById(id);
      if (lottieAnimationView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = rootView.findViewById(id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.view1;
      View view1 = rootView.findViewById(id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.view2;
      View view2 = rootView.findViewById(id);
      if (view2 == null) {
        break missingId;
      }

      return new FragmentSwipeCardBinding((ConstraintLayout) rootView, btnInputCardNumber,
          lottieAnimationView, textView3, view1, view2);
    }
    // getResourceName turns the numeric id into its full "package:type/entry" name; e.g. if only
    // view2 is absent, the four earlier lookups pass and the message ends with view2's resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
