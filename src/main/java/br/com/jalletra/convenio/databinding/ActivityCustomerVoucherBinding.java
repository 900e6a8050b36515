/*
 * Binds the views of the activity_customer_voucher layout to typed fields. inflate creates the
 * layout and passes its root to bind. bind looks up the three required ids in turn and builds the
 * binding only when all are found; otherwise it throws. The root is cast to ConstraintLayout, so a
 * layout with another root type fails with ClassCastException.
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
 * Holds the close and share icons and the receipt image of the activity_customer_voucher layout,
 * which VoucherCustomerFragment inflates as a fragment view.
 */
public final class ActivityCustomerVoucherBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgCloseSuccess;

  @NonNull
  public final ImageView imgShare;

  @NonNull
  public final ImageView imgVoucher;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only once all three
   * views are found.
   */
  private ActivityCustomerVoucherBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgCloseSuccess, @NonNull ImageView imgShare,
      @NonNull ImageView imgVoucher) {
    this.rootView = rootView;
    this.imgCloseSuccess = imgCloseSuccess;
    this.imgShare = imgShare;
    this.imgVoucher = imgVoucher;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomerVoucherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomerVoucherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view the layout root, which bind needs; the
    // parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_customer_voucher, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomerVoucherBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // The lookup order decides which id the error names: if img_share and img_voucher are both
      // missing, the message names img_share.
      id = R.id.img_close_success;
      ImageView imgCloseSuccess = rootView.findViewById(id);
      if (imgCloseSuccess == null) {
        break missingId;
      }

      id = R.id.img_share;
      ImageView imgShare = rootView.findViewById(id);
      if (imgShare == null) {
        break missingId;
      }

      id = R.id.img_voucher;
      ImageView imgVoucher = rootView.findViewById(id);
      if (imgVoucher == null) {
        break missingId;
      }

      return new ActivityCustomerVoucherBinding((ConstraintLayout) rootView, imgCloseSuccess,
          imgShare, imgVoucher);
    }
    // getResourceName gives the full name, in the form package:id/img_share, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
