/*
 * Enumerates four label choices, from all labels to stock activity labels.
 */
package pulsar.codes;

@SuppressWarnings("serial")
public enum LabelType {
	ALL_LABELS, VEG_LABELS, NONVEG_LABELS, STOCK_ACTIVITY
}
