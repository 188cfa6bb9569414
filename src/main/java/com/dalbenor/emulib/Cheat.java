package com.dalbenor.emulib;

public class Cheat
{
  protected boolean enabled = false;
	protected String text = null;

	// Return cheat text as a string
	public String toString() { return(text); }

	// Check if cheat is enabled
	public boolean isEnabled() { return(enabled); }

  // Set cheat text
  public boolean setText(String newText)
  {
		// Setting cheat text, and disabling it by default
		text    = newText;
		// New text always starts disabled; subclasses decide when a cheat is enabled.
		enabled = false;

		return(enabled);
	}
}
