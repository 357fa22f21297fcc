package com.payu.gpay.utils;

/** What the payer may pay with inside Google Pay. */
public enum PaymentType2 { CARDS_UPI_BOTH, CARDS_ONLY, UPI_ONLY }
