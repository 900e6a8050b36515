/*
 * Gives typed access to the edit icon and store code text of the settings layout. Both inflate
 * overloads build the view tree and hand its root to bind. bind looks up each required child by
 * id, then either wraps the root and children in a new binding or throws, naming the first id it
 * could not find.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

/**
 * Holds the edit icon and store code text of the fragment_settings layout.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgEditStoreCode;

  @NonNull
  public final TextView txtStoreCode;

  private FragmentSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgEditStoreCode, @NonNull TextView txtStoreCode) {
    this.rootView = rootView;
    this.imgEditStoreCode = imgEditStoreCode;
    this.txtStoreCode = txtStoreCode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout parameters declared on the layout root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself rather than the parent, so bind
    // always receives the root; attaching is done by hand just after.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.img_edit_store_code;
      ImageView imgEditStoreCode = rootView.findViewById(id);
      if (imgEditStoreCode == null) {
        break missingId;
      }

      id = R.id.txt_store_code;
      TextView txtStoreCode = rootView.findViewById(id);
      if (txtStoreCode == null) {
        break missingId;
      }

      // The layout root must be a ConstraintLayout or this cast throws ClassCastException.
      return new FragmentSettingsBinding((ConstraintLayout) rootView, imgEditStoreCode,
          txtStoreCode);
    }
    // id still holds the lookup that failed, so the message names it in the form package:id/entry,
    // as in br.com.jalletra.convenio:id/txt_store_code.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
