/*
 * Binds the fragment_type_fuel layout, a ConstraintLayout root with one Button, six CheckBox
 * views, six TextView views and seven plain divider Views. The inflate overloads inflate the
 * layout and pass the root to bind. bind checks twenty child ids in a fixed order and builds the
 * binding only if all of them are found. The first id that fails is named in a
 * NullPointerException, and no later lookups run. The root is exposed twice, through getRoot and
 * through clOption, and both refer to one object.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

/**
 * Every field is final and set once by the private constructor, so a binding always points to the
 * views of the single tree it was built from.
 */
public final class FragmentTypeFuelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnNextStep;

  @NonNull
  public final CheckBox checkOptionAditivada;

  @NonNull
  public final CheckBox checkOptionDS10;

  @NonNull
  public final CheckBox checkOptionDiesel;

  @NonNull
  public final CheckBox checkOptionEtanol;

  @NonNull
  public final CheckBox checkOptionGNV;

  @NonNull
  public final CheckBox checkOptionGasComun;

  /**
   * Same object as rootView: bind assigns the cast root here without a lookup, so this field can
   * never trigger a missing-id failure.
   */
  @NonNull
  public final ConstraintLayout clOption;

  /**
   * The dividers are typed as plain View, so bind checks only that they exist, not what widget
   * type they are.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final View divider5;

  @NonNull
  public final View divider6;

  @NonNull
  public final View divider7;

  @NonNull
  public final TextView txtOptionGasAditivada;

  @NonNull
  public final TextView txtOptionGasComun;

  @NonNull
  public final TextView txtOptionGasDS10;

  @NonNull
  public final TextView txtOptionGasDiesel;

  @NonNull
  public final TextView txtOptionGasEtanol;

  @NonNull
  public final TextView txtOptionGasGNV;

  /**
   * Takes 22 arguments in exactly the order bind passes them; several share a type (six CheckBox,
   * seven View, six TextView), so swapping two compiles but binds fields to the wrong views.
   */
  private FragmentTypeFuelBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnNextStep,
      @NonNull CheckBox checkOptionAditivada, @NonNull CheckBox checkOptionDS10,
      @NonNull CheckBox checkOptionDiesel, @NonNull CheckBox checkOptionEtanol,
      @NonNull CheckBox checkOptionGNV, @NonNull CheckBox checkOptionGasComun,
      @NonNull ConstraintLayout clOption, @NonNull View divider, @NonNull View divider2,
      @NonNull View divider3, @NonNull View divider4, @NonNull View divider5, @NonNull View divider6,
      @NonNull View divider7, @NonNull TextView txtOptionGasAditivada,
      @NonNull TextView txtOptionGasComun, @NonNull TextView txtOptionGasDS10,
      @NonNull TextView txtOptionGasDiesel, @NonNull TextView txtOptionGasEtanol,
      @NonNull TextView txtOptionGasGNV) {
    this.rootView = rootView;
    this.btnNextStep = btnNextStep;
    this.checkOptionAditivada = checkOptionAditivada;
    this.checkOptionDS10 = checkOptionDS10;
    this.checkOptionDiesel = checkOptionDiesel;
    this.checkOptionEtanol = checkOptionEtanol;
    this.checkOptionGNV = checkOptionGNV;
    this.checkOptionGasComun = checkOptionGasComun;
    this.clOption = clOption;
    this.divider = divider;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.divider5 = divider5;
    this.divider6 = divider6;
    this.divider7 = divider7;
    this.txtOptionGasAditivada = txtOptionGasAditivada;
    this.txtOptionGasComun = txtOptionGasComun;
    this.txtOptionGasDS10 = txtOptionGasDS10;
    this.txtOptionGasDiesel = txtOptionGasDiesel;
    this.txtOptionGasEtanol = txtOptionGasEtanol;
    this.txtOptionGasGNV = txtOptionGasGNV;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTypeFuelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTypeFuelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root for bind; with a non-null
    // parent the inflater still derives layout params from it.
    View root = inflater.inflate(R.layout.fragment_type_fuel, parent, false);
    // Requires parent to be non-null when true, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTypeFuelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookup order is the button, the six check boxes, the seven dividers and then the six labels;
    // the first null found ends the block, and later ids go unchecked.
    missingId: {
      id = R.id.btn_next_step;
      Button btnNextStep = rootView.findViewById(id);
      if (btnNextStep == null) {
        break missingId;
      }

      id = R.id.checkOptionAditivada;
      CheckBox checkOptionAditivada = rootView.findViewById(id);
      if (checkOptionAditivada == null) {
        break missingId;
      }

      id = R.id.checkOptionDS10;
      CheckBox checkOptionDS10 = rootView.findViewById(id);
      if (checkOptionDS10 == null) {
        break missingId;
      }

      id = R.id.checkOptionDiesel;
      CheckBox checkOptionDiesel = rootView.findViewById(id);
      if (checkOptionDiesel == null) {
        break missingId;
      }

      id = R.id.checkOptionEtanol;
      CheckBox checkOptionEtanol = rootView.findViewById(id);
      if (checkOptionEtanol == null) {
        break missingId;
      }

      id = R.id.checkOptionGNV;
      CheckBox checkOptionGNV = rootView.findViewById(id);
      if (checkOptionGNV == null) {
        break missingId;
      }

      id = R.id.checkOptionGasComun;
      CheckBox checkOptionGasComun = rootView.findViewById(id);
      if (checkOptionGasComun == null) {
        break missingId;
      }

      // This cast runs after the check boxes are found but before the dividers, so a
      // non-ConstraintLayout root with all check boxes present throws ClassCastException here even
      // if a later id is missing.
      ConstraintLayout clOption = (ConstraintLayout) rootView;

      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = rootView.findViewById(id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = rootView.findViewById(id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = rootView.findViewById(id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.divider5;
      View divider5 = rootView.findViewById(id);
      if (divider5 == null) {
        break missingId;
      }

      id = R.id.divider6;
      View divider6 = rootView.findViewById(id);
      if (divider6 == null) {
        break missingId;
      }

      id = R.id.divider7;
      View divider7 = rootView.findViewById(id);
      if (divider7 == null) {
        break missingId;
      }

      id = R.id.txtOptionGasAditivada;
      TextView txtOptionGasAditivada = rootView.findViewById(id);
      if (txtOptionGasAditivada == null) {
        break missingId;
      }

      id = R.id.txtOptionGasComun;
      TextView txtOptionGasComun = rootView.findViewById(id);
      if (txtOptionGasComun == null) {
        break missingId;
      }

      id = R.id.txtOptionGasDS10;
      TextView txtOptionGasDS10 = rootView.findViewById(id);
      if (txtOptionGasDS10 == null) {
        break missingId;
      }

      id = R.id.txtOptionGasDiesel;
      TextView txtOptionGasDiesel = rootView.findViewById(id);
      if (txtOptionGasDiesel == null) {
        break missingId;
      }

      id = R.id.txtOptionGasEtanol;
      TextView txtOptionGasEtanol = rootView.findViewById(id);
      if (txtOptionGasEtanol == null) {
        break missingId;
      }

      id = R.id.txtOptionGasGNV;
      TextView txtOptionGasGNV = rootView.findViewById(id);
      if (txtOptionGasGNV == null) {
        break missingId;
      }

      // Casts rootView again; it is the same object already held in clOption, so getRoot() and
      // clOption are identical.
      return new FragmentTypeFuelBinding((ConstraintLayout) rootView, btnNextStep,
          checkOptionAditivada, checkOptionDS10, checkOptionDiesel, checkOptionEtanol, checkOptionGNV,
          checkOptionGasComun, clOption, divider, divider2, divider3, divider4, divider5, divider6,
          divider7, txtOptionGasAditivada, txtOptionGasComun, txtOptionGasDS10, txtOptionGasDiesel,
          txtOptionGasEtanol, txtOptionGasGNV);
    }
    // E.g. if divider4 is absent while all earlier views exist, the message carries divider4's
    // full resource name and divider5 onward are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
