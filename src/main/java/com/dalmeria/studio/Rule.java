package com.dalmeria.studio;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * One validation check bound to a view; validates returns the message on failure and null on
 * success.
 */
public class Rule
{
	public static final int	NOT_EMPTY		= 1;
	public static final int	EMAIL			= 2;
	public static final int	NUMERIC			= 3;
	public static final int	POSITIVE		= 4;

	private final String	mMesage;
	private final int		mRule;
	private View			mView;
	private OnValidationListener mValidationListener;

	/** Creates a validation rule with the message to return when validation fails.
	 * @param rule - Rule to use for this field.
	 * @param msg - Message to show when validation fails. */
	public Rule(int rule, String msg)
	{
		mRule = rule;
		mMesage = msg;
	}

	/** Creates a validation rule that delegates validation to a listener.
	 * @param l - Listener performing the validation. */
	public Rule(OnValidationListener l)
	{
		// -1 matches no rule constant; the listener decides instead.
		mRule = -1;
		mMesage = null;
		mValidationListener = l;
	}
	
	/** Sets view of current rule.
	 * @param v Any view. */
	public void setView(View v)
	{
		mView = v;
	}

	public View getView()
	{
		return mView;
	}

	/** Process the validation of given input value.
	 * @return Null if validation is successful otherwise validation msg. */
	public String validates()
	{
		// A listener takes precedence over both the rule and the view.
		if (mValidationListener != null)
			return mValidationListener.onValidate();
		if (mView instanceof EditText)
		{
			// Trimmed first, so whitespace-only text fails NOT_EMPTY and " 12 " passes NUMERIC.
			String s = ((EditText) mView).getText().toString().trim();
			switch (mRule)
			{
				case NOT_EMPTY:
					if (s.equals(""))
						return mMesage;
					break;
				case EMAIL:
					if (!Patterns.EMAIL_ADDRESS.matcher(s).matches())
						return mMesage;
					break;
				case NUMERIC:
					try
					{
						// Only int values pass: "3000000000" and "1.5" both fail.
						Integer.parseInt(s);
					}
					catch (Exception e)
					{
						return mMesage;
					}
					break;
				case POSITIVE:
					try
					{
						// POSITIVE means 1 or more; 0 and negative numbers fail.
						if (Integer.parseInt(s) < 1)
							return mMesage;
					}
					catch (Exception e)
					{
						return mMesage;
					}
					break;
			}
			return null;
		}
		else
			if (mView instanceof CheckBox)
				switch (mRule)
				{
					// For a CheckBox, NOT_EMPTY means it must be checked; any other rule passes.
					case NOT_EMPTY:
						if (!((CheckBox) mView).isChecked())
							return mMesage;
						break;
				}
		// Views that are neither EditText nor CheckBox always pass.
		return null;
	}

	public interface OnValidationListener
	{
		String onValidate();
	}
}
