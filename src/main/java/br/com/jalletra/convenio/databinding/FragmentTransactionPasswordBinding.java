/*
 * Binds the fragment_transaction_password layout: a ConstraintLayout root holding a Button and a
 * CirclePinField. The inflate overloads create the view tree and hand its root to bind, which
 * finds both children by id before building the immutable binding. If a child is missing, bind
 * throws an exception that names that child's id instead of returning an object with null fields.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

import com.poovam.pinedittextfield.CirclePinField;

public final class FragmentTransactionPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnDoTransaction;

  @NonNull
  public final CirclePinField pinField;

  /**
   * Private; instances come only from bind, so both fields are known to be non-null views.
   */
  private FragmentTransactionPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnDoTransaction, @NonNull CirclePinField pinField) {
    this.rootView = rootView;
    this.btnDoTransaction = btnDoTransaction;
    this.pinField = pinField;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransactionPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransactionPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned View is the layout root, which bind casts;
    // parent still supplies layout params when given.
    View root = inflater.inflate(R.layout.fragment_transaction_password, parent, false);
    // Requires a non-null parent when true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransactionPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The button is checked before the pin field, so when both are missing the message names
    // btn_do_transaction.
    missingId: {
      id = R.id.btn_do_transaction;
      Button btnDoTransaction = rootView.findViewById(id);
      if (btnDoTransaction == null) {
        break missingId;
      }

      id = R.id.pin_field;
      CirclePinField pinField = rootView.findViewById(id);
      if (pinField == null) {
        break missingId;
      }

      // The cast runs only after both lookups succeed; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new FragmentTransactionPasswordBinding((ConstraintLayout) rootView, btnDoTransaction,
          pinField);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
