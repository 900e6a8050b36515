/*
 * Binds the rv_card_view layout, a RelativeLayout root holding two label TextViews and three more
 * TextViews for a card's expiry, holder name and number. The inflate overloads inflate the layout
 * and hand its root to bind. bind looks up five child ids in order and builds the immutable
 * binding only if each one is found. A missing child raises an exception that names its id. The
 * root is reachable both through getRoot and through frontCardContainer, which hold the same
 * object.
 */
package br.com.jalletra.convenio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import br.com.jalletra.convenio.R;

public final class RvCardViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cardExpiryLabel;

  @NonNull
  public final TextView cardNameLabel;

  /**
   * Same object as rootView; bind assigns the cast root here without a lookup, so this field is
   * never missing.
   */
  @NonNull
  public final RelativeLayout frontCardContainer;

  @NonNull
  public final TextView frontCardExpiry;

  @NonNull
  public final TextView frontCardHolderName;

  @NonNull
  public final TextView frontCardNumber;

  /**
   * Takes six TextView or RelativeLayout arguments in bind's order; swapping two TextView
   * arguments compiles but points fields at the wrong views.
   */
  private RvCardViewBinding(@NonNull RelativeLayout rootView, @NonNull TextView cardExpiryLabel,
      @NonNull TextView cardNameLabel, @NonNull RelativeLayout frontCardContainer,
      @NonNull TextView frontCardExpiry, @NonNull TextView frontCardHolderName,
      @NonNull TextView frontCardNumber) {
    this.rootView = rootView;
    this.cardExpiryLabel = cardExpiryLabel;
    this.cardNameLabel = cardNameLabel;
    this.frontCardContainer = frontCardContainer;
    this.frontCardExpiry = frontCardExpiry;
    this.frontCardHolderName = frontCardHolderName;
    this.frontCardNumber = frontCardNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RvCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RvCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the RelativeLayout root is returned for bind; parent, if
    // non-null, supplies its layout params.
    View root = inflater.inflate(R.layout.rv_card_view, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RvCardViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The two label lookups come first, then the root cast, then the three front_card lookups; the
    // first failure stops the rest.
    missingId: {
      id = R.id.card_expiry_label;
      TextView cardExpiryLabel = rootView.findViewById(id);
      if (cardExpiryLabel == null) {
        break missingId;
      }

      id = R.id.card_name_label;
      TextView cardNameLabel = rootView.findViewById(id);
      if (cardNameLabel == null) {
        break missingId;
      }

      // The cast happens after both labels are found, so a root of another type throws
      // ClassCastException before any front_card id is checked.
      RelativeLayout frontCardContainer = (RelativeLayout) rootView;

      id = R.id.front_card_expiry;
      TextView frontCardExpiry = rootView.findViewById(id);
      if (frontCardExpiry == null) {
        break missingId;
      }

      id = R.id.front_card_holder_name;
      TextView frontCardHolderName = rootView.findViewById(id);
      if (frontCardHolderName == null) {
        break missingId;
      }

      id = R.id.front_card_number;
      TextView frontCardNumber = rootView.findViewById(id);
      if (frontCardNumber == null) {
        break missingId;
      }

      // The root is cast again here; it is the same object as frontCardContainer, so getRoot()
      // returns that container.
      return new RvCardViewBinding((RelativeLayout) rootView, cardExpiryLabel, cardNameLabel,
          frontCardContainer, frontCardExpiry, frontCardHolderName, frontCardNumber);
    }
    // E.g. if only front_card_number is missing, the four earlier lookups pass and the message
    // carries front_card_number's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
