/*
 * Enumerates three discount kinds: amount off, a set price, or a percentage.
 */
package pulsar.codes;

@SuppressWarnings("serial")
public enum DiscountType {
	DISCOUNT_AMOUNT, SET_PRICE, DISCOUNT_PERCENT

}
