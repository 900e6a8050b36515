/*
 * Binds the one required view of the activity_transaction_success layout, img_close_success, to a
 * typed field. inflate creates the layout, attaches it to the parent only when asked, and passes
 * the root to bind. bind checks the id and throws NullPointerException with the resource name when
 * it is absent.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

/**
 * Holds the close icon of the activity_transaction_success layout.
 */
public final class ActivityTransactionSuccessBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgCloseSuccess;

  /**
   * Only bind calls this, once the close icon has been found.
   */
  private ActivityTransactionSuccessBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgCloseSuccess) {
    this.rootView = rootView;
    this.imgCloseSuccess = imgCloseSuccess;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so bind gets the layout root; a null parent with attachToParent true throws
    // at addView.
    View root = inflater.inflate(R.layout.activity_transaction_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionSuccessBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // With a single lookup, the only id the error message can name is img_close_success.
      id = R.id.img_close_success;
      ImageView imgCloseSuccess = rootView.findViewById(id);
      if (imgCloseSuccess == null) {
        break missingId;
      }

      return new ActivityTransactionSuccessBinding((ConstraintLayout) rootView, imgCloseSuccess);
    }
    // The message carries the full resource name from getResourceName, such as
    // package:id/img_close_success.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
