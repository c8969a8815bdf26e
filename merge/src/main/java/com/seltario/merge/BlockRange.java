package com.seltario.merge;

/**
 * A range of blocks being merged; here only its header/footer behaviour.
 */
public class BlockRange {

	public enum HfBehaviour {

		/** Leave the section's headers/footers as they are. */
		DEFAULT("default"),
		/** Replace them with a new, empty header/footer. */
		NONE("none"),
		/** Remove the references, so the previous section's apply. */
		INHERIT("inherit");

		private final String value;

		HfBehaviour(String value) {
			this.value = value;
		}

		/**
		 * Returns the lowercase token of the constant, e.g. INHERIT gives "inherit".
		 */
		public String value() {
			return value;
		}
	}
}
