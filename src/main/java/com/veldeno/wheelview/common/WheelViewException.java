package com.veldeno.wheelview.common;

/**
 * Unchecked exception for wheel view errors, with an optional message.
 */
public class WheelViewException extends RuntimeException {

	public WheelViewException () {
		super();
	}

	public WheelViewException (String msg) {
		super(msg);
	}

}
