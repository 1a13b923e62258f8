/*
 * Program entry point that constructs IntViewCustomizerInt and, if that throws, prints the stack
 * trace and exits with status 1.
 */
package com.pelladex.intview.customizer;

public class IntViewCustomizer
{

	public static void main( String[] args )
	{
        new IntViewCustomizer();
    }
	
	public IntViewCustomizer()
	{
		launch();
	}
	
	private static void launch()
	{
		try
		{
			new IntViewCustomizerInt();
		}
		catch( Exception exc )
		{
			exc.printStackTrace();
			System.exit( 1 );
		}
	}
}
