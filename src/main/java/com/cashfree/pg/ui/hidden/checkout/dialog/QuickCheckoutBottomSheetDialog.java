/*
 * Offers the customer's saved quick payment modes in a bottom sheet and lets them pick one and
 * pay. QuickCheckoutAdapter binds each mode into a row and keeps a single selected position. Every
 * selection goes through a callback that stores the row's PaymentInitiationData as the pay
 * button's tag and enables the button. Pressing pay hands that tagged data to
 * QuickCheckoutListener and dismisses; the show-others link dismisses without reporting anything.
 * Unless the list is empty, the first row is preselected on its first bind, so the button is
 * enabled without a tap, and opening the sheet is recorded in CFUIPersistence.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.view.CFNetworkImageView;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class QuickCheckoutBottomSheetDialog extends BottomSheetDialog {
  private final QuickCheckout quickCheckout;
  private MaterialButton payBtn;
  private final OrderDetails orderDetails;
  private RecyclerView recyclerView;
  private TextView itemShowOthers;
  private final CFTheme cfTheme;
  private final QuickCheckoutListener quickCheckoutListener;
  private TextView title;
  private TextView message;

  /**
   * Row for one quick payment mode. The adapter drives its radio through QuickCheckoutVHCallback,
   * so it can clear other rows without depending on this type.
   */
  private static class QuickCheckoutViewHolder extends RecyclerView.ViewHolder
      implements QuickCheckoutVHCallback {

    private final RelativeLayout relativeLayout;
    private final CFNetworkImageView itemImageView;
    private final TextView itemNameText;
    private final TextView itemPhoneText;
    private final TextView itemModeText;
    private final AppCompatRadioButton rb;

    /**
     * Set to false on bind and to true when the row leaves the window.
     */
    private boolean isDetached = true;
    private final CFTheme cfTheme;

    public QuickCheckoutViewHolder(@NonNull View itemView, CFTheme cfTheme) {
      super(itemView);
      relativeLayout = itemView.findViewById(R.id.quick_checkout_app);
      itemImageView = itemView.findViewById(R.id.app_img);
      itemNameText = itemView.findViewById(R.id.app_name);
      itemPhoneText = itemView.findViewById(R.id.tv_payment_no);
      itemModeText = itemView.findViewById(R.id.app_mode);
      rb = itemView.findViewById(R.id.rb_quick_checkout);
      this.cfTheme = cfTheme;
      setVHTheme();
    }

    /**
     * Shortens a UPI id for display. A local part over 11 characters keeps its first and last four
     * around an ellipsis, so abcdefghijklmn@bank becomes abcd...klmn@bank; shorter parts stay
     * whole. Only the text after the first @ is kept as the suffix, so a@b@c shows as a@b. An
     * input made only of @ characters splits into no parts and is returned as is.
     */
    private String formatUPIID(String upiId) {
      String[] s = upiId.split("@");
      String vpaBuilder = "";
      if (s.length == 0) {
        return upiId;
      }
      if (s[0].length() > 11) {
        vpaBuilder +=
            s[0].substring(0, 4) + "..." + s[0].substring(s[0].length() - 4);
      } else {
        vpaBuilder += s[0];
      }
      if (s.length > 1) {
        vpaBuilder += "@" + s[1];
      }
      return vpaBuilder;
    }

    /**
     * UPI_COLLECT and every mode not listed fall through to the UPI icon.
     */
    private int getPlaceHolder(PaymentMode paymentMode) {
      switch (paymentMode) {
        case WALLET:
          return R.drawable.cf_ic_wallet;
        case NET_BANKING:
          return R.drawable.cf_ic_bank_placeholder;
        case PAY_LATER:
          return R.drawable.cf_ic_pay_later;
        case UPI_COLLECT:
        default: return R.drawable.cf_ic_upi;
      }
    }

    /**
     * Tints a placeholder with the theme's navigation color; the tint is skipped when no drawable
     * comes back.
     */
    private Drawable getThemedDrawable(int resourceId) {
      Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), resourceId, null);
      int navigationColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
      if (drawable != null)
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(navigationColor));
      return drawable;
    }

    /**
     * Keeps the first two characters and the eighth to tenth, so 1234567890 becomes 12XXXXX890. A
     * number shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    private String maskPhoneNo(String phoneNo) {
      return phoneNo.substring(0, 2) + "XXXXX" + phoneNo.substring(7, 10);
    }

    /**
     * UPI_INTENT, UPI_COLLECT and unlisted modes share the UPI title, upper-cased with Locale.ROOT
     * so the result does not depend on the device locale.
     */
    private String getModeTitle(PaymentMode paymentMode) {
      switch (paymentMode) {
        case WALLET:
          return itemView.getResources().getString(R.string.cf_title_wallet);
        case NET_BANKING:
          return itemView.getResources().getString(R.string.cf_title_nb);
        case PAY_LATER:
          return itemView.getResources().getString(R.string.cf_title_pay_later);
        case UPI_INTENT:
        case UPI_COLLECT:
        default:
          return itemView.getResources().getString(R.string.cf_title_upi).toUpperCase(Locale.ROOT);
      }
    }

    private void setVHTheme() {
      @ColorInt int navigationBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
      @ColorInt int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
      // ColorStateList picks the first matching state set, so checked radios take the navigation
      // color and unchecked ones gray.
      int[][] states =
          new int[][] {
              new int[] {android.R.attr.state_checked}, // checked
              new int[] {-android.R.attr.state_checked}, // unchecked
          };

      int[] strokeColor = new int[] {navigationBackgroundColor, Color.GRAY};
      ColorStateList myColorList = new ColorStateList(states, strokeColor);
      itemNameText.setTextColor(primaryTextColor);
      itemPhoneText.setTextColor(primaryTextColor);
      itemModeText.setTextColor(primaryTextColor);

      rb.setSupportButtonTintList(myColorList);
    }

    /**
     * Fills the row from one mode. A stored phone number, masked, wins for the second line. UPI
     * collect rows without a phone show their shortened id there instead, and other rows hide the
     * line. Collect rows put the UPI title in the name slot and hide the mode label. All other
     * rows show the mode's name and put the mode title in the label.
     */
    public void onBind(QuickCheckout.QuickPaymentMode quickPaymentMode) {
      isDetached = false;
      if (!CFTextUtil.isEmpty(quickPaymentMode.getPhone())) {
        itemPhoneText.setText(maskPhoneNo(quickPaymentMode.getPhone()));
        itemPhoneText.setVisibility(View.VISIBLE);
      } else if (quickPaymentMode.getPaymentMode() == PaymentMode.UPI_COLLECT) {
        itemPhoneText.setText(formatUPIID(quickPaymentMode.getId()));
        itemPhoneText.setVisibility(View.VISIBLE);
      } else {
        itemPhoneText.setVisibility(View.GONE);
      }

      if (quickPaymentMode.getPaymentMode() == PaymentMode.UPI_COLLECT) {
        itemModeText.setVisibility(View.GONE);
        itemNameText.setText(getModeTitle(quickPaymentMode.getPaymentMode()));
      } else {
        itemModeText.setVisibility(View.VISIBLE);
        itemModeText.setText(getModeTitle(quickPaymentMode.getPaymentMode()));
        itemNameText.setText(quickPaymentMode.getName());
      }

      // UPI intent rows carry their app icon inline as base64, decoded here without wrapping.
      // Other modes load an icon URL, with a themed placeholder for their mode.
      if (quickPaymentMode.getPaymentMode() == PaymentMode.UPI_INTENT) {
        if (quickPaymentMode.getBase64Icon() != null) {
          byte[] data = Base64.decode(quickPaymentMode.getBase64Icon(), Base64.NO_WRAP);
          Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
          itemImageView.setImageBitmap(bm);
        }
      } else {
        itemImageView.loadUrl(
            quickPaymentMode.getIconURL(), getThemedDrawable(getPlaceHolder(quickPaymentMode.getPaymentMode())));
      }
    }

    /**
     * The adapter calls this for the selected row and onClear for the others.
     */
    @Override
    public void onSelected() {
      rb.setChecked(true);
    }

    @Override
    public void onClear() {
      rb.setChecked(false);
    }

    public void onDetached() {
      this.isDetached = true;
    }
  }

  /**
   * Show others closes the sheet without calling the listener. Pay sends whatever the last
   * selection stored in the tag. The button is enabled only by the selection callback, which sets
   * the tag first, so the tag is always set by the time pay can be pressed.
   */
  private void setListeners() {
    itemShowOthers.setOnClickListener(view -> {
      dismiss();
    });

    payBtn.setOnClickListener(view -> {
      quickCheckoutListener.onSelect((PaymentInitiationData) payBtn.getTag());
      dismiss();
    });
  }

  private interface QuickCheckoutVHCallback {
    void onSelected();

    void onClear();
  }

  /**
   * Tracks the selected row by position rather than by holder, and remembers every bound holder so
   * a tap can clear the other rows' radios.
   */
  private static class QuickCheckoutAdapter
      extends RecyclerView.Adapter<QuickCheckoutViewHolder> {
    private final List<QuickCheckout.QuickPaymentMode> quickPaymentModes;
    /**
     * A set, so a holder that is bound many times is stored only once.
     */
    private final HashSet<QuickCheckoutVHCallback> quickCheckoutVHCallbacks =
        new HashSet<>();
    private final QuickCheckoutItemListener quickCheckoutItemListener;
    /**
     * Armed by setFirstEnabled and consumed on the first bind of position 0.
     */
    private boolean isFirstSelected = false;
    /**
     * -1 means nothing is selected yet, so every row binds unchecked.
     */
    private int selectedPosition = -1;
    private final CFTheme cfTheme;

    public QuickCheckoutAdapter(CFTheme cfTheme,
        QuickCheckout quickCheckout,
        QuickCheckoutItemListener quickCheckoutItemListener) {
      this.cfTheme = cfTheme;
      this.quickPaymentModes = quickCheckout.getQuickPaymentModes();
      this.quickCheckoutItemListener = quickCheckoutItemListener;
    }

    /**
     * Copies the fields needed to start a payment with the chosen mode: mode, name, code, phone
     * and id.
     */
    private PaymentInitiationData getPaymentData(QuickCheckout.QuickPaymentMode qpm) {
      PaymentInitiationData paymentInitiationData =
          new PaymentInitiationData(qpm.getPaymentMode());
      paymentInitiationData.setName(qpm.getName());
      paymentInitiationData.setCode(qpm.getCode());
      paymentInitiationData.setPhoneNo(qpm.getPhone());
      paymentInitiationData.setId(qpm.getId());

      return paymentInitiationData;
    }

    /**
     * Unchecks every registered holder except the tapped one; rows bound later take their state
     * from selectedPosition.
     */
    private void updateOtherButtons(QuickCheckoutVHCallback selectedQuickCheckoutVHCallback) {
      for (QuickCheckoutVHCallback quickCheckoutVHCallback :
          QuickCheckoutAdapter.this.quickCheckoutVHCallbacks) {
        if (quickCheckoutVHCallback != selectedQuickCheckoutVHCallback) {
          quickCheckoutVHCallback.onClear();
        }
      }
    }

    @Override
    public int getItemCount() {
      return this.quickPaymentModes.size();
    }

    @Override
    public void onBindViewHolder(@NonNull QuickCheckoutViewHolder holder, int position) {
      holder.onBind(this.quickPaymentModes.get(position));
      // Once the flag is set, the next bind of position 0 selects that row and reports it, which
      // enables the pay button without a tap.
      if (isFirstSelected && position == 0) {
        isFirstSelected = false;
        selectedPosition = position;
        quickCheckoutItemListener.onSelect(getPaymentData(quickPaymentModes.get(position)));
      }
      // The radio follows the selected row, so a recycled holder shows no other row's check.
      if (position == selectedPosition) holder.onSelected(); else holder.onClear();
      // A tap records the position, checks this row, unchecks the rest and reports the row's data,
      // which enables the pay button.
      holder.relativeLayout.setOnClickListener(view -> {
        selectedPosition = position;
        holder.onSelected();
        updateOtherButtons(holder);
        quickCheckoutItemListener.onSelect(getPaymentData(quickPaymentModes.get(position)));
      });
      quickCheckoutVHCallbacks.add(holder);
    }

    @NonNull
    @Override
    public QuickCheckoutViewHolder onCreateViewHolder(
        @NonNull ViewGroup parent, int viewType) {
      // Each holder is themed once here, when it is created, not on every bind.
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.cf_dialog_item_quick_payment_mode, null);
      return new QuickCheckoutViewHolder(view, this.cfTheme);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull QuickCheckoutViewHolder holder) {
      holder.onDetached();
      super.onViewDetachedFromWindow(holder);
    }

    /**
     * Must be called before row 0 is first bound for the preselection to happen.
     */
    public void setFirstEnabled() {
      isFirstSelected = true;
    }

    /**
     * Fires from the adapter to the dialog on every selection, the automatic first one included.
     */
    public interface QuickCheckoutItemListener {
      void onSelect(PaymentInitiationData paymentInitiationData);
    }
  }

  /**
   * Fires when pay is pressed, with the selected row's data.
   */
  public interface QuickCheckoutListener {
    void onSelect(PaymentInitiationData paymentInitiationData);
  }

  public QuickCheckoutBottomSheetDialog(
      @NonNull Context context, QuickCheckout quickCheckout,
      OrderDetails orderDetails, CFTheme cfTheme, QuickCheckoutListener quickCheckoutListener) {
    super(context, R.style.CFBottomSheetDialog);
    this.quickCheckout = quickCheckout;
    this.orderDetails = orderDetails;
    this.cfTheme = cfTheme;
    this.quickCheckoutListener = quickCheckoutListener;
  }

  /**
   * Pay button styling comes from MaterialButtonHelper using the order details. The title, message
   * and show-others link get an enabled color and gray when disabled. The list gets a vertical
   * divider, which keeps its default drawable if the custom one is not found.
   */
  private void setTheme() {
    MaterialButtonHelper.setButtonConfig(payBtn, orderDetails, cfTheme);
    @ColorInt int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
    @ColorInt int navigationBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
    int[][] states =
        new int[][] {
            new int[] {android.R.attr.state_enabled}, // enabled
            new int[] {-android.R.attr.state_enabled}, // disabled
        };

    int[] strokeColor = new int[] {primaryTextColor, Color.GRAY};
    int[] strokeColorLink = new int[] {navigationBackgroundColor, Color.GRAY};

    ColorStateList myColorList = new ColorStateList(states, strokeColor);
    ColorStateList myColorListLink = new ColorStateList(states, strokeColorLink);

    itemShowOthers.setTextColor(myColorListLink);
    title.setTextColor(myColorList);
    message.setTextColor(myColorList);

    Drawable dividerDrawable = ResourcesCompat.getDrawable(
        getContext().getResources(),
        R.drawable.cf_quick_checkout_divider,
        getContext().getTheme());
    DividerItemDecoration itemDecoration =
        new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    if (dividerDrawable != null) {
      itemDecoration.setDrawable(dividerDrawable);
    }
    recyclerView.addItemDecoration(itemDecoration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Records that the quick checkout sheet was shown, before any view is built.
    CFUIPersistence.getInstance().setQuickCheckoutShown(true);

    setContentView(R.layout.cf_dialog_quick_checkout);
    recyclerView = findViewById(R.id.rv_quick_checkout);
    itemShowOthers = findViewById(R.id.tv_show_others);
    payBtn = findViewById(R.id.btn_pay);
    title = findViewById(R.id.tv_quick_title);
    message = findViewById(R.id.tv_quick_message);

    // Stays disabled until a row is selected, so an empty list leaves it disabled.
    payBtn.setEnabled(false);

    QuickCheckoutAdapter adapter = new QuickCheckoutAdapter(this.cfTheme,
        this.quickCheckout,
        paymentInitiationData -> {
          payBtn.setTag(paymentInitiationData);
          payBtn.setEnabled(true);
        });
    recyclerView.setLayoutManager(
        new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    recyclerView.setAdapter(adapter);
    // Set after the adapter is attached but before rows are bound, since binding happens on a
    // later layout pass, so row 0 is selected on its first bind.
    adapter.setFirstEnabled();
    setTheme();
    setListeners();
  }
}
