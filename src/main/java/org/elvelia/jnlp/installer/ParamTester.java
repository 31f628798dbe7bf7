/*
 * Runnable that prints whatever text was last set to standard error.
 */
package org.elvelia.jnlp.installer;

public class ParamTester implements Runnable
{
	private String text;
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void run()
	{
		System.err.println("text: " + text);
	}
}
