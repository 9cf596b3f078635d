/*
 * Holds the parameters of one user-interaction alert: code, choices, length bounds, prompt,
 * timeout, input type and echo type. The full constructor rejects a code that AlertCodes does not
 * class as a user alert, an input type outside A, N, D, T, P, I, and an echo type outside T and P.
 * A blank ' ' is allowed for either type and leaves it unset. Only that constructor checks these;
 * the setters store values as given.
 */
package com.talletia.zdm.sync.session;

import com.talletia.zdm.syncml.model.AlertCodes;

public class UserAlert
{
	private int alertCode;
	private String[] choices;
	private int maxLength;
	private int minLength;
	private String prompt;
	private int timeout;
	private char inputType;
	private char echoType;
	private final String inputTypes = "ANDTPI";
	private final String echoTypes = "TP";
	
	/**
	 * Leaves every field at its Java default: code 0, null choices, null prompt, and the zero char
	 * for both types.
	 */
	public UserAlert()
	{
	}

	public UserAlert(int alertCode, String[] choices)
	{
		// Uses -1 for both lengths and the timeout, no prompt, and blank input and echo types.
		this(alertCode, choices, -1, -1, null, -1, ' ', ' ');
	}

	public UserAlert(int alertCode, String[] choices, int maxLength,
			int minLength, String prompt, int timeout, char inputType,
			char echoType)
	{
		
		if (!AlertCodes.isUserAlertCode(alertCode))
		{
			throw new IllegalArgumentException(alertCode
					+ " is not a user alert code");
		}
		
		if (inputType != ' ' && inputTypes.indexOf(inputType) < 0)
		{
			throw new IllegalArgumentException("Input type '" + inputType
					+ "' is not one of ANDTPI");
		}
		
		if (echoType != ' ' && echoTypes.indexOf(echoType) < 0)
		{
			throw new IllegalArgumentException("Echo type '" + echoType
					+ "' is not one of TP");
		}
		
		this.alertCode = alertCode;
		// Null choices become an empty array, so getChoices returns non-null for objects built
		// through this constructor; a non-null array is stored as passed.
		if (choices == null)
		{
			this.choices = new String[0];
		}
		else
		{
			this.choices = choices;
		}
		
		this.maxLength = maxLength;
		this.minLength = minLength;
		this.prompt = prompt;
		this.timeout = timeout;
		this.inputType = inputType;
		this.echoType = echoType;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setInputType(char inputType)
	{
		this.inputType = inputType;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public void setPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public void setEchoType(char echoType)
	{
		this.echoType = echoType;
	}

	public void setMinLength(int minLength)
	{
		this.minLength = minLength;
	}

	public String[] getChoices()
	{
		return choices;
	}

	public int getMinLength()
	{
		return minLength;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public String getPrompt()
	{
		return prompt;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public int getReserved()
	{
		// Always 0; no field backs it.
		return 0;
	}

	public char getInputType()
	{
		return inputType;
	}

	public char getEchoType()
	{
		return echoType;
	}

	public int getAlertCode()
	{
		return alertCode;
	}

}
