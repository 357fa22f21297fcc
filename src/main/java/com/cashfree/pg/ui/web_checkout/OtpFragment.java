/*
 * start and end come from the two-argument constructor and bound every submission, whether typed
 * or read from an SMS. SMS detection is registered with the activity when the view is created and
 * unregistered when the dialog is dismissed. The SMS result arrives through onActivityResult,
 * which tries OTP lengths from longest to shortest and submits the first one found.
 */
package com.cashfree.pg.ui.web_checkout;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cashfree.pg.R;
import com.cashfree.pg.data.model.PaymentEventLog;
import com.cashfree.pg.framework.sms.SMSDetector;

/**
 * The OTP dialog a bank page asks for. The payer types the OTP, or consents to the OTP SMS being
 * read; it is then handed to the page. start and end are the shortest and longest OTP the page
 * takes.
 */
public class OtpFragment extends DialogFragment {

    public interface OtpFragmentInterface {
        void submitOTP(String otp);
    }

    private int start;
    private int end;
    /**
     * Checked only when the consent answer arrives, so it can be set any time before then.
     */
    private boolean cancelAutoFill;
    private OtpFragmentInterface otpFragmentInterface;
    private PaymentEventLog paymentEventLog;
    private final SMSDetector smsDetector = new SMSDetector();
    private EditText otpText;

    public OtpFragment() {
    }

    public OtpFragment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void setOtpFragmentInterface(OtpFragmentInterface otpFragmentInterface) {
        this.otpFragmentInterface = otpFragmentInterface;
    }

    public void setPaymentEventLog(PaymentEventLog paymentEventLog) {
        this.paymentEventLog = paymentEventLog;
    }

    /**
     * While set, an OTP read from an SMS is not filled in.
     */
    public void setCancelAutoFill(boolean cancelAutoFill) {
        this.cancelAutoFill = cancelAutoFill;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cf_otp_fragment, container, false);
        otpText = view.findViewById(R.id.otp_text);
        view.findViewById(R.id.submit_otp).setOnClickListener(v -> submit(otpText.getText().toString()));
        // The consent broadcast is handed to the activity, which starts the consent screen.
        smsDetector.registerForSMSDetection(requireActivity());
        smsDetector.detectSMS(requireActivity());
        return view;
    }

    private void submit(String otp) {
        // An OTP of the wrong length is dropped silently, as is any OTP while no interface is set;
        // with start 4 and end 6, "12345" goes through and "123" does not.
        if (otp.length() >= start && otp.length() <= end && otpFragmentInterface != null) {
            otpFragmentInterface.submitOTP(otp);
        }
    }

    /**
     * The SMS consent screen's answer (1021): the longest OTP the message holds is filled in and
     * submitted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1021 || resultCode != Activity.RESULT_OK || data == null || cancelAutoFill) {
            return;
        }
        // With start 4 and end 6, the lengths 6, 5 and 4 are tried in turn, and an empty result
        // means no OTP of that length was found. The length > 0 test keeps a start of 0 from
        // asking for length 0.
        for (int length = end; length >= start && length > 0; length--) {
            String otp = smsDetector.handleSMSResponse(length, data.getExtras());
            if (!otp.isEmpty()) {
                // The text is filled in before submitting, so the payer sees which OTP was used.
                otpText.setText(otp);
                submit(otp);
                return;
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The check skips unregistering when the fragment is already detached from its activity.
        if (getActivity() != null) {
            smsDetector.unregister(getActivity());
        }
    }
}
