package com.pelberia.vpn;

/**
 * Version of the bundled engine.
 */
final class BuildConfigCore {
	/**
	 * Holder for a single constant; the private constructor keeps it from being instantiated.
	 */
	private BuildConfigCore() {
	}

	static final String CORE = "26.10.21";
}
