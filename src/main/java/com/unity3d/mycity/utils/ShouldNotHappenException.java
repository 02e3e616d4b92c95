/*
 * Unchecked exception with the four usual constructors, meant for states the calling code treats
 * as impossible; as a RuntimeException it needs no throws clause.
 */
package com.unity3d.mycity.utils;

public class ShouldNotHappenException extends RuntimeException{

	public ShouldNotHappenException() {
		super();
	}

	public ShouldNotHappenException(String detail, Throwable throwable) {
		super(detail, throwable);
	}

	public ShouldNotHappenException(String detail) {
		super(detail);
	}

	public ShouldNotHappenException(Throwable throwable) {
		super(throwable);
	}

}
