/*
 * A collapsible card-payment section whose header click expands or collapses a body holding holder
 * name, card number, expiry and CVV fields, and reports open and close to a CardViewEvents
 * listener. On every edit, a text watcher clears that field's error, may reformat the number or
 * insert the expiry separator, and reruns a full validation. That validation rebuilds a CardData
 * snapshot and enables the pay button only when all four fields pass. Focusing a later field runs
 * a partial check that shows errors on the fields before it. The pay button hands the snapshot to
 * the listener, and collapsing clears the fields and the snapshot.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.utils.CardType;
import com.cashfree.pg.ui.hidden.utils.CardUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CardView extends PaymentView {

    private final CFTheme cfTheme;

    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;
    private final TextView tvCard;
    private final ArrowView arrowView;

    private final LinearLayoutCompat imageLayout;
    private final AppCompatImageView imageView;

    private final TextInputLayout nameInputLayout;
    private final TextInputEditText nameEditText;

    private final TextInputLayout numberInputLayout;
    private final TextInputEditText numberEditText;
    private final ImageView numberImageView;

    private final TextInputLayout dateInputLayout;
    private final TextInputEditText dateEditText;

    private final TextInputLayout cvvInputLayout;
    private final TextInputEditText cvvEditText;

    private final MaterialButton btnPay;

    /**
     * Drives the header toggle and isOpen, and lets close reset only when the body is expanded.
     */
    private boolean isBodyVisible = false;

    /**
     * Stays null until the first validation or reset replaces it; the pay button is disabled in
     * setUI, so it cannot be clicked before then.
     */
    private CardData cardData;

    public CardView(@NonNull ViewGroup root,
                    @NonNull OrderDetails orderDetails,
                    @NonNull CFTheme cfTheme,
                    @NonNull CardViewEvents cardViewEvents) {

        // Inflating into root with the two-argument call attaches the layout and returns root
        // itself, so the lookups below search the whole root view.
        View view = LayoutInflater.from(root.getContext()).inflate(R.layout.cf_item_payment_mode_card, root);

        // Assigned here so that the click lambdas registered by setListeners at the end of the
        // constructor can use it.
        this.cardViewEvents = cardViewEvents;
        this.cfTheme = cfTheme;

        headerLayout = view.findViewById(R.id.rl_card_payment_mode);
        bodyLayout = view.findViewById(R.id.ll_card_body);

        imageLayout = view.findViewById(R.id.view_card_ic);
        imageView = view.findViewById(R.id.iv_card_ic);

        tvCard = view.findViewById(R.id.tv_card);
        arrowView = new ArrowView(view.findViewById(R.id.iv_card_arrow), cfTheme);

        nameInputLayout = view.findViewById(R.id.til_card_holder);
        nameEditText = view.findViewById(R.id.tie_card_holder);

        numberInputLayout = view.findViewById(R.id.til_card_number);
        numberEditText = view.findViewById(R.id.tie_card_number);
        numberImageView = view.findViewById(R.id.iv_card_type);

        dateInputLayout = view.findViewById(R.id.til_card_date);
        dateEditText = view.findViewById(R.id.tie_card_date);

        cvvInputLayout = view.findViewById(R.id.til_card_cvv);
        cvvEditText = view.findViewById(R.id.tie_card_cvv);

        btnPay = view.findViewById(R.id.btn_card);
        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);

        setTheme();
        setUI();
        setListeners();
    }

    /**
     * Form order of the fields, used by the partial validateValues(int) to decide how many earlier
     * fields to check.
     */
    private static final int fieldName = 1;
    private static final int fieldNumbers = 2;
    private static final int fieldDate = 3;
    private static final int fieldCVV = 4;

    /**
     * Every watcher clears its own field's error while text changes and revalidates once the
     * change is applied.
     */
    private void addTextWatchers() {
        // card name
        setNameListener();

        // card number
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence editable, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence editable, int i, int i1, int i2) {
                numberInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Formatting uses the raw text and the current cursor, so the result can say where
                // the cursor belongs after separators are added.
                CardUtil.CardFormatResult result = CardUtil.getCardNumberFormatted(editable.toString(), numberEditText.getSelectionStart());

                CardType cardType = CardUtil.getCardType(editable.toString());

                // With no front image for the detected type, the brand icon is hidden rather than
                // left showing an earlier brand.
                if (cardType.getFrontResource() == null) {
                    numberImageView.setVisibility(View.GONE);
                } else {
                    numberImageView.setImageResource(cardType.getFrontResource());
                    numberImageView.setVisibility(View.VISIBLE);
                }

                // if changes were suggested
                if (result.isUpdated()) {
                    // Setting the text fires this watcher again with the formatted value, so
                    // validation is skipped in this pass and runs on that later pass if the
                    // formatter then reports no change.
                    numberEditText.setText(result.getFormattedNumber());
                    // setText moves the cursor, so it is restored to the position the formatter
                    // computed.
                    numberEditText.setSelection(result.getCursorPosition());
                } else {
                    validateValues();
                }
            }
        });

        // date
        setDateListener();

        // cvv
        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                cvvInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateValues();
            }
        });
    }

    /**
     * Only collapses the body; callers reset the fields first and decide whether to notify the
     * listener.
     */
    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    /**
     * Clearing each field fires its watcher, which reruns validation on the partly cleared form.
     * Because the name is cleared first, each of those runs fails at the name check and leaves the
     * pay button disabled.
     */
    private void resetAllViews() {
        cardData = new CardData();
        nameEditText.setText("");
        nameInputLayout.setErrorEnabled(false);
        numberEditText.setText("");
        numberInputLayout.setErrorEnabled(false);
        dateEditText.setText("");
        dateInputLayout.setErrorEnabled(false);
        cvvEditText.setText("");
        cvvInputLayout.setErrorEnabled(false);
        btnPay.setEnabled(false);
    }

    private void setCardCVVError() {
        cvvInputLayout.setError("Enter CVV.");
        cvvInputLayout.setErrorEnabled(true);
    }

    private void setCardDateError() {
        dateInputLayout.setError("Expiry in MM/YY.");
        dateInputLayout.setErrorEnabled(true);
    }

    /**
     * Used when the date has the five characters of MM/YY but CardUtil rejects it, while
     * setCardDateError covers a missing or wrong-length entry.
     */
    private void setCardDateValidationError() {
        dateInputLayout.setError("Enter valid date in MM/YY.");
        dateInputLayout.setErrorEnabled(true);
    }

    private void setCardNameError() {
        nameInputLayout.setError("Enter card holder's name.");
        nameInputLayout.setErrorEnabled(true);
    }

    private void setCardNumberError() {
        numberInputLayout.setError("Enter a valid card number.");
        numberInputLayout.setErrorEnabled(true);
    }

    private void setDateListener() {
        // A one-element array lets the anonymous watcher carry the previous text from
        // beforeTextChanged to afterTextChanged.
        final String[] lastText = new String[1];

        dateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                lastText[0] = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                dateInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                /*
                 * appending the separator once the user has typed
                 * the month and is ready to enter the year part
                 */
                if (lastText[0].length() < editable.length() && editable.length() == 2) {
                    // The separator is added only when the text grew to two characters. For
                    // example, typing "1" then "2" takes the text from length 1 to "12", which
                    // becomes "12/". Deleting back from "12/" to "12" shrinks the text, so no
                    // slash is re-added and backspace can pass over it.
                    dateEditText.setText(editable + "/");
                    // Puts the cursor after the slash. The setText above fires this watcher again
                    // on "12/", which is length 3, so that pass validates.
                    dateEditText.setSelection(3);
                } else {
                    validateValues();
                }
            }
        });
    }

    /**
     * Only gaining focus triggers checks, and only of the fields before the focused one. The name
     * field, being first, has no focus listener.
     */
    private void setFocusListeners() {
        numberEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                validateValues(fieldNumbers);
            }
        });

        dateEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                validateValues(fieldDate);
            }
        });

        cvvEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                validateValues(fieldCVV);
            }
        });
    }

    private void setListeners() {
        setFocusListeners();

        addTextWatchers();

        btnPay.setOnClickListener(v -> {
            // The button is enabled only after validateValues filled cardData, so this passes the
            // trimmed-for-length-check name, the sanitised number, month, year and CVV.
            cardViewEvents.onCardPayClick(cardData.name, cardData.number, cardData.mm, cardData.yy, cardData.cvv);
        });

        headerLayout.setOnClickListener(v -> {
            // Collapsing from the header resets the form and reports onClose. Expanding reports
            // onOpen through showCard.
            if (isBodyVisible) {
                resetAllViews();
                hideCard();
                cardViewEvents.onClose(PaymentMode.CARD);
            } else {
                showCard();
            }
        });
    }

    private void setNameListener() {
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                nameInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateValues();
            }
        });
    }

    private void setTheme() {
        // Color.parseColor throws IllegalArgumentException if the theme strings are not parseable
        // colours.
        int bgColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        // ColorStateList picks the first matching state set, so enabled fields get the theme
        // colour for their hints and disabled ones get gray.
        int[][] states = {{android.R.attr.state_enabled} // enabled
                , {-android.R.attr.state_enabled} // disabled
        };

        int[] colors = {bgColor, Color.GRAY};
        ColorStateList stateList = new ColorStateList(states, colors);

        ViewCompat.setBackgroundTintList(imageLayout, ColorStateList.valueOf(bgColor));
        imageView.setSupportImageTintList(ColorStateList.valueOf(bgColor));

        nameInputLayout.setBoxStrokeColor(bgColor);
        nameInputLayout.setHintTextColor(stateList);

        numberInputLayout.setBoxStrokeColor(bgColor);
        numberInputLayout.setHintTextColor(stateList);

        dateInputLayout.setBoxStrokeColor(bgColor);
        dateInputLayout.setHintTextColor(stateList);

        cvvInputLayout.setBoxStrokeColor(bgColor);
        cvvInputLayout.setHintTextColor(stateList);

        tvCard.setTextColor(primaryTextColor);

    }

    /**
     * Initial state: pay disabled until validation passes, brand icon hidden until a card type
     * with an image is found, and no field errors.
     */
    private void setUI() {
        btnPay.setEnabled(false);

        numberImageView.setVisibility(View.GONE);

        nameInputLayout.setErrorEnabled(false);

        numberInputLayout.setErrorEnabled(false);

        dateInputLayout.setErrorEnabled(false);

        cvvInputLayout.setErrorEnabled(false);
    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        // Called on every showCard, including a call to open() while already open.
        cardViewEvents.onOpen(PaymentMode.CARD);
    }

    /**
     * Checks run in form order: trimmed name at least 3 characters, sanitised number at least 16
     * characters, date exactly 5 characters and accepted by CardUtil, then trimmed CVV at least 3
     * characters. The first failure returns with the button disabled and cardData left with empty
     * strings. No error messages are shown here.
     */
    private void validateValues() {
        cardData = new CardData();
        btnPay.setEnabled(false);

        if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3) {
            return;
        }

        // A 15-character sanitised number fails this check, while 16 or more passes.
        if (numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16) {
            return;
        }

        if (dateEditText.getText() == null || dateEditText.getText().toString().length() != 5 || !CardUtil.isValidDateInMMYY(dateEditText.getText().toString())) {
            return;
        }

        if (cvvEditText.getText() == null || cvvEditText.getText().toString().trim().length() < 3) {
            return;
        }

        // The lengths were checked on trimmed values, but name and CVV are stored as typed.
        cardData.name = nameEditText.getText().toString();
        cardData.number = CardUtil.getCardNumberSanitised(numberEditText.getText().toString());
        // The date has already passed the length and CardUtil checks, so a value such as "08/27"
        // splits into mm "08" and yy "27".
        String[] MMYY = dateEditText.getText().toString().split("/");
        cardData.mm = MMYY[0];
        cardData.yy = MMYY[1];
        cardData.cvv = cvvEditText.getText().toString();
        btnPay.setEnabled(true);
    }

    /**
     * Public, so the owner can flag the holder name after the form has passed local checks. It
     * leaves the pay button state unchanged.
     */
    public void setCardHolderInvalid() {
        nameInputLayout.setError("Enter valid card holder's name.");
        nameInputLayout.setErrorEnabled(true);
    }

    // shows errors for the fields that come before the focused one
    private void validateValues(int focusedField) {
        // Fields are checked in order, stopping before the focused one. Focusing CVV checks name,
        // number and date, and CVV itself is never checked here. Unlike the no-argument version,
        // this shows errors and does not touch the pay button or cardData.
        if (focusedField == fieldName) {
            return;
        }
        if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3) {
            setCardNameError();
        }
        if (focusedField == fieldNumbers) {
            return;
        }
        if (numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16) {
            setCardNumberError();
        }
        if (focusedField == fieldDate) {
            return;
        }
        // A missing date or one of the wrong length gets the format message. Five characters that
        // fail CardUtil's check get the validity message.
        if (dateEditText.getText() == null) {
            setCardDateError();
        } else if (dateEditText.getText().toString().length() != 5) {
            setCardDateError();
        } else if (!CardUtil.isValidDateInMMYY(dateEditText.getText().toString())) {
            setCardDateValidationError();
        }
    }

    //interface

    public interface CardViewEvents extends PaymentViewEvents {

        /**
         * The number arrives already sanitised, and month and year arrive as the two halves of the
         * MM/YY entry.
         */
        void onCardPayClick(
                String name,
                String number,
                String mm,
                String yy,
                String cvv);

    }

    /**
     * Empty-string defaults mean a snapshot from a failed validation holds empty values, not
     * nulls.
     */
    private static class CardData {
        String name = "";
        String number = "";
        String mm = "";
        String yy = "";
        String cvv = "";
    }

    private final CardViewEvents cardViewEvents;

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    @Override
    public void open() {
        // No isBodyVisible guard, so opening an open section reports onOpen again.
        showCard();
    }

    @Override
    public void close() {
        // Unlike the header collapse, this does not call onClose on the listener.
        if(isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }
}
