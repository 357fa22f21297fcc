/*
 * Percentages are kept as text, one per card kind, and are null until set.
 */
package com.payu.india.Model;

/** Tax on the additional charge, per card kind, in percent. */
public class TaxSpecification {
    public String ccTaxValue, dcTaxValue, mealCardTaxValue;
}
