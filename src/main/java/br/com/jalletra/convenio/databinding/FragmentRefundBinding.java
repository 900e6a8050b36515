/*
 * Binds the views of the fragment_refund layout to typed fields. inflate creates the layout, adds
 * it to the parent only on request, and hands the root to bind. bind looks up btn_next_step and
 * then editTextRefund. If either is missing it throws NullPointerException with the resource name,
 * and the root must be a ConstraintLayout for the cast.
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

/**
 * Holds the next-step button and text field of the fragment_refund layout, shared by the NSU, km,
 * litres and matricula screens.
 */
public final class FragmentRefundBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnNextStep;

  @NonNull
  public final EditText editTextRefund;

  /**
   * Only bind calls this, after both views have been found.
   */
  private FragmentRefundBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnNextStep,
      @NonNull EditText editTextRefund) {
    this.rootView = rootView;
    this.btnNextStep = btnNextStep;
    this.editTextRefund = editTextRefund;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRefundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRefundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root; with attachToParent true, a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_refund, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRefundBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_next_step;
      Button btnNextStep = rootView.findViewById(id);
      if (btnNextStep == null) {
        break missingId;
      }

      // Checked after the button, so if both views are missing the message names btn_next_step.
      id = R.id.editTextRefund;
      EditText editTextRefund = rootView.findViewById(id);
      if (editTextRefund == null) {
        break missingId;
      }

      return new FragmentRefundBinding((ConstraintLayout) rootView, btnNextStep, editTextRefund);
    }
    // getResourceName gives the full name, in the form package:id/editTextRefund, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
