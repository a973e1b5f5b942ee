/*
 * Adds a custom drawable state that drawable selectors can match on. When the flag is set,
 * onCreateDrawableState appends the state to the inherited ones, and setError forces the state to
 * be recomputed.
 */
package de.meldalio.otpsmarttoken;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 
 * Textfeld mit zusätzlichem Fehlerzustand (state_error),
 * der über setError(boolean) gesetzt wird
 *
 */
public class OTPEditText 
extends EditText
{
	
	private static final int[] ERROR_STATE = new int[] { R.attr.state_error };
	private boolean mError = false;
	
	    
    public OTPEditText(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    
    public OTPEditText(Context context) 
    {
        super(context);
    }

    
	@Override
	protected int[] onCreateDrawableState(int extraSpace) 
	{
	    // One extra slot is reserved because mergeDrawableStates needs room in the array for the
	    // merged attribute.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1); 
	    
		if (mError)
	    	mergeDrawableStates(drawableState, ERROR_STATE);
	    
		return drawableState; 
	} 
	
	
	public void setError(boolean error) 
	{ 
	    mError = error; 
	    // refreshDrawableState makes the view call onCreateDrawableState again, so drawables
	    // switch at once.
	    refreshDrawableState(); 
	}
	
	
}
