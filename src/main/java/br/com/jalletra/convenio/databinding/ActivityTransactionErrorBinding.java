/*
 * Binds the views of the activity_transaction_error layout to typed fields. inflate creates the
 * layout without attaching it, adds it to the parent only on request, then hands the root to bind.
 * bind finds button_close_error and then txt_error. If either is missing it throws
 * NullPointerException with the resource name, and a root that is not a ConstraintLayout fails the
 * cast.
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

/**
 * Holds the close button and error text of the activity_transaction_error layout.
 */
public final class ActivityTransactionErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonCloseError;

  @NonNull
  public final TextView txtError;

  /**
   * Only bind calls this, after both views have been found.
   */
  private ActivityTransactionErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonCloseError, @NonNull TextView txtError) {
    this.rootView = rootView;
    this.buttonCloseError = buttonCloseError;
    this.txtError = txtError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root and not the parent; the attaching is
    // done by the separate addView below.
    View root = inflater.inflate(R.layout.activity_transaction_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionErrorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.button_close_error;
      // findViewById is generic, so a view with this id that is not a Button fails with
      // ClassCastException at this assignment.
      Button buttonCloseError = rootView.findViewById(id);
      if (buttonCloseError == null) {
        break missingId;
      }

      // If both views are missing, the message names button_close_error, because it is looked up
      // first.
      id = R.id.txt_error;
      TextView txtError = rootView.findViewById(id);
      if (txtError == null) {
        break missingId;
      }

      return new ActivityTransactionErrorBinding((ConstraintLayout) rootView, buttonCloseError,
          txtError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
