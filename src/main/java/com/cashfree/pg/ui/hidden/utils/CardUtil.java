/*
 * Formats, cleans and classifies card input text for a card entry field. getCardNumberFormatted
 * groups digits into blocks of four for display, and getCardNumberSanitised strips the spaces
 * again before use. getCardType matches the stripped number against each card type's pattern in a
 * fixed order. isValidDateInMMYY checks an expiry against the current month.
 */
package com.cashfree.pg.ui.hidden.utils;

import com.cashfree.pg.base.util.CFTextUtil;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardUtil {

    /**
     * Order matters: getCardType returns the first type whose pattern matches, so UNKNOWN and
     * EMPTY sit last.
     */
    private static final CardType[] validCardTypes = {
            CardType.VISA,
            CardType.MASTERCARD,
            CardType.RU_PAY,
            CardType.DISCOVER,
            CardType.AMEX,
            CardType.DINERS_CLUB,
            CardType.JCB,
            CardType.MAESTRO,
            CardType.UNKNOWN,
            CardType.EMPTY
    };

    public static CardFormatResult getCardNumberFormatted(String cardNumber, int lastCursorPosition) {
        if (CFTextUtil.isEmpty(cardNumber))
            return new CardFormatResult(cardNumber, cardNumber, false, cardNumber == null ? 0 : cardNumber.length());

        // Any whitespace is removed first, so existing spaces are regrouped rather than doubled.
        String trimmedCardEnteredNumber = cardNumber.replaceAll("\\s", "");
        StringBuilder formattedNumber = new StringBuilder();

        int inputLength = trimmedCardEnteredNumber.length();

        formattedNumber.append(trimmedCardEnteredNumber.substring(0, Math.min(4, inputLength)));

        if (inputLength > 4)
            formattedNumber.append(" ").append(trimmedCardEnteredNumber.substring(4, Math.min(8, inputLength)));

        if (inputLength > 8)
            formattedNumber.append(" ").append(trimmedCardEnteredNumber.substring(8, Math.min(12, inputLength)));

        // Only the first 16 characters are kept; anything past the fourth block is dropped from
        // the formatted text.
        if (inputLength > 12)
            formattedNumber.append(" ").append(trimmedCardEnteredNumber.substring(12, Math.min(16, inputLength)));
        String formattedString = formattedNumber.toString();

        // A cursor at the end of the raw input moves to the end of the formatted text: "41111"
        // with cursor 5 becomes "4111 1" with cursor 6. A cursor anywhere else is returned
        // unchanged.
        if (lastCursorPosition == cardNumber.length()) {
            lastCursorPosition = formattedString.length();
        }

        // isUpdated compares against the raw input, so passing "4111 1" in again comes back with
        // false.
        return new CardFormatResult(formattedString, cardNumber, !formattedString.equals(cardNumber), lastCursorPosition);
    }

    public static String getCardNumberSanitised(String cardNumber) {
        if (CFTextUtil.isEmpty(cardNumber))
            return cardNumber;

        return cardNumber.replaceAll("\\s", "");
    }

    public static CardType getCardType(String cardNumber) {

        // cardNumber must be non-null; a number that matches no pattern falls through to UNKNOWN.
        String trimmedCardEnteredNumber = cardNumber.replaceAll("\\s", "");

        for (CardType cardType : validCardTypes) {
            Pattern pattern = cardType.getPattern();
            Matcher matcher = pattern.matcher(trimmedCardEnteredNumber);
            if (matcher.matches()) {
                return cardType;
            }
        }
        return CardType.UNKNOWN;
    }

    public static boolean isValidDateInMMYY(String inputValue) {
        // inputValue must be non-null, since split runs outside the try; a missing part after "/"
        // or non-numeric text is caught and gives false.
        String[] pieces = inputValue.split("/");

        try {
            int month = Integer.parseInt(pieces[0]);
            int year = Integer.parseInt(pieces[1]);

            if (month < 1 || month > 12) {
                return false;
            }

            //extracting current Year and month from calendar object (Calendar.MONTH is zero-based)
            int currentYear = Calendar.getInstance().get(Calendar.YEAR) % 100;
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

            // The year is compared as two digits against the current year modulo 100, and the
            // current month itself still counts as valid.
            if (year < currentYear) {
                return false;
            } else if (year == currentYear && month < currentMonth) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        return true;

    }

    public static class CardFormatResult {
        String formattedNumber;
        String input;
        boolean isUpdated = false;
        int cursorPosition;

        public CardFormatResult(String formattedNumber, String input, boolean isUpdated, int cursorPosition) {
            this.formattedNumber = formattedNumber;
            this.input = input;
            this.isUpdated = isUpdated;
            this.cursorPosition = cursorPosition;
        }

        public int getCursorPosition() {
            return cursorPosition;
        }

        public String getFormattedNumber() {
            return formattedNumber;
        }

        public boolean isUpdated() {
            return isUpdated;
        }
    }
}
