/*
 * Binds the views of the fragment_input_card_number layout to typed fields. inflate creates the
 * layout, attaches it to the parent only when asked, and passes the root to bind. bind looks up
 * btn_next_step, card and edt_input_card_number in that order, creating the binding only when all
 * three exist. A missing view gives a NullPointerException naming its id, and a root other than
 * ConstraintLayout fails the cast.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;
import br.com.jalletra.convenio.view.RvCardView;

/**
 * Holds the next-step button, card preview and card number field of the
 * fragment_input_card_number layout.
 */
public final class FragmentInputCardNumberBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnNextStep;

  @NonNull
  public final RvCardView card;

  @NonNull
  public final EditText edtInputCardNumber;

  /**
   * Private, so every instance comes from bind with all three views present.
   */
  private FragmentInputCardNumberBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnNextStep, @NonNull RvCardView card, @NonNull EditText edtInputCardNumber) {
    this.rootView = rootView;
    this.btnNextStep = btnNextStep;
    this.card = card;
    this.edtInputCardNumber = edtInputCardNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInputCardNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInputCardNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind receives the layout root; the addView below does the attaching, and
    // it throws if parent is null.
    View root = inflater.inflate(R.layout.fragment_input_card_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInputCardNumberBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_next_step;
      Button btnNextStep = rootView.findViewById(id);
      if (btnNextStep == null) {
        break missingId;
      }

      id = R.id.card;
      // findViewById is generic, so a view with id card that is not an RvCardView fails with
      // ClassCastException here instead of returning null.
      RvCardView card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      // If the button and the field are both missing, the message names btn_next_step, because it
      // is checked first.
      id = R.id.edt_input_card_number;
      EditText edtInputCardNumber = rootView.findViewById(id);
      if (edtInputCardNumber == null) {
        break missingId;
      }

      return new FragmentInputCardNumberBinding((ConstraintLayout) rootView, btnNextStep, card,
          edtInputCardNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
