/*
 * Binds the row_installment layout, a LinearLayout root containing a CardView, an ImageView and a
 * TextView. The inflate overloads inflate the layout and pass its root to bind, and bind can also
 * be called directly on a root that was inflated elsewhere. bind resolves the three children in a
 * fixed order and builds the binding only when all are present. Otherwise it throws with the
 * resource name of the missing id.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

public final class RowInstallmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cvInstallment;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final TextView txtInstallment;

  /**
   * Only bind calls this, and only after each child lookup returned non-null.
   */
  private RowInstallmentBinding(@NonNull LinearLayout rootView, @NonNull CardView cvInstallment,
      @NonNull ImageView imgIcon, @NonNull TextView txtInstallment) {
    this.rootView = rootView;
    this.cvInstallment = cvInstallment;
    this.imgIcon = imgIcon;
    this.txtInstallment = txtInstallment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowInstallmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowInstallmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the returned View is the row root; passing a
    // parent still gives the root layout params built from that parent.
    View root = inflater.inflate(R.layout.row_installment, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException from addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowInstallmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookup order is cv_installment, imgIcon and then txt_installment, so the first one missing
    // decides the id in the exception.
    missingId: {
      id = R.id.cv_installment;
      CardView cvInstallment = rootView.findViewById(id);
      if (cvInstallment == null) {
        break missingId;
      }

      // R.id.imgIcon is one shared constant, and RowMenuHomeBinding looks up the same id in its
      // own layout.
      id = R.id.imgIcon;
      ImageView imgIcon = rootView.findViewById(id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.txt_installment;
      TextView txtInstallment = rootView.findViewById(id);
      if (txtInstallment == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all children are found; any other root type
      // throws ClassCastException.
      return new RowInstallmentBinding((LinearLayout) rootView, cvInstallment, imgIcon,
          txtInstallment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
