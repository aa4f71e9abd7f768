/*
 * Compat toolbar built on AppBarToolbar that uses a StyledAppBarContainer delegate with no style
 * resource and can lock its background tint to one colour.
 */
package com.garrobex.pim.appbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.garrobex.ui.appbar.AppBarToolbar;

import appbar.styled.StyledAppBarContainer;

public class PIMToolbarCompat extends AppBarToolbar
{
	private int toolbarTintColor;
	
	public PIMToolbarCompat(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PIMToolbarCompat(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
        
    @Override
    protected StyledAppBarContainer createDelegate(final AttributeSet attrs, final int defStyleAttr)
    {
    	return new StyledAppBarContainer(this, attrs, defStyleAttr, 0);
    }    
    
	@Override
    public void setBackgroundTintList(final ColorStateList tint)
    {
    	// With toolbarTintColor at 0 every tint passes, so setToolbarTintColor(0) removes the
    	// lock; otherwise only a null tint or one whose default colour equals the lock reaches the
    	// superclass.
    	if(tint == null || toolbarTintColor == 0 || tint.getDefaultColor() == toolbarTintColor)
    	{
    		super.setBackgroundTintList(tint);
    	}
    }
	
	public void setToolbarTintColor(final int toolbarTintColor)
	{
		// The field is stored first so the call below passes the filter in setBackgroundTintList.
		this.toolbarTintColor = toolbarTintColor;
		
		setBackgroundTintList(ColorStateList.valueOf(toolbarTintColor));
	}
}
