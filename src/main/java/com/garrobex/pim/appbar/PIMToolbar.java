/*
 * Toolbar that builds a StyledAppBarContainer delegate, passing the style resource on, and can
 * lock its background tint to one colour set by setToolbarTintColor.
 */
package com.garrobex.pim.appbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.garrobex.ui.appbar.AppBarToolbarBase;

import appbar.styled.StyledAppBarContainer;

public class PIMToolbar extends AppBarToolbarBase
{
	private int toolbarTintColor;
	
    public PIMToolbar(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    protected StyledAppBarContainer createDelegate(final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
    	return new StyledAppBarContainer(this, attrs, defStyleAttr, defStyleRes);
    }
    
	@Override
    public void setBackgroundTintList(final ColorStateList tint)
    {
    	// A tint is applied only if it is null, no lock colour is set yet, or its default colour
    	// equals the lock; after setToolbarTintColor(blue), a red list is ignored and blue passes.
    	if(tint == null || toolbarTintColor == 0 || tint.getDefaultColor() == toolbarTintColor)
    	{
    		super.setBackgroundTintList(tint);
    	}
    }
	
	public void setToolbarTintColor(final int toolbarTintColor)
	{
		this.toolbarTintColor = toolbarTintColor;
		
		setBackgroundTintList(ColorStateList.valueOf(toolbarTintColor));
	}
}
