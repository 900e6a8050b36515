/*
 * Binds the row_menu_home layout: a LinearLayout root holding a CardView, an ImageView and a
 * TextView. Instances come from inflate, which inflates the layout and delegates to bind, or from
 * bind on an existing root. bind finds each child by id and throws an exception that names the
 * first missing id instead of returning partial results.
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

public final class RowMenuHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView cvMenu;

  @NonNull
  public final ImageView imgIcon;

  @NonNull
  public final TextView txtMenuTitle;

  /**
   * Private; bind supplies views it has already verified as non-null.
   */
  private RowMenuHomeBinding(@NonNull LinearLayout rootView, @NonNull CardView cvMenu,
      @NonNull ImageView imgIcon, @NonNull TextView txtMenuTitle) {
    this.rootView = rootView;
    this.cvMenu = cvMenu;
    this.imgIcon = imgIcon;
    this.txtMenuTitle = txtMenuTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowMenuHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMenuHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that bind receives the row's own root, not parent; a given parent
    // still determines the root's layout params.
    View root = inflater.inflate(R.layout.row_menu_home, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMenuHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The order is cv_menu, imgIcon and then txt_menu_title; e.g. with only txt_menu_title
    // missing, the first two lookups pass and the message names txt_menu_title.
    missingId: {
      id = R.id.cv_menu;
      CardView cvMenu = rootView.findViewById(id);
      if (cvMenu == null) {
        break missingId;
      }

      id = R.id.imgIcon;
      ImageView imgIcon = rootView.findViewById(id);
      if (imgIcon == null) {
        break missingId;
      }

      id = R.id.txt_menu_title;
      TextView txtMenuTitle = rootView.findViewById(id);
      if (txtMenuTitle == null) {
        break missingId;
      }

      // Cast runs last; a root that is not a LinearLayout throws ClassCastException here.
      return new RowMenuHomeBinding((LinearLayout) rootView, cvMenu, imgIcon, txtMenuTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
