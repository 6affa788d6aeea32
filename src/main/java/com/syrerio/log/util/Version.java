/*
 * Prints the toolkit name, the version from Constants and a build tag to standard output, then
 * exits with status zero.
 */
package com.syrerio.log.util;

/**
 * Version information
 */
public class Version {

	public static void main( String args[] ) {
		System.out.println( "First Failure Data Capture Toolkit for JLog "
			+ Constants.FFDC_VERSION + " 20050509A");
			System.exit( 0 );
	}
	private static final String CR = "(C) Copyright Example Vendor 2002.";

}
