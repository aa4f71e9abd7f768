/*
 * Always-expanded search field whose inner views are styled from a theme style and XML attributes,
 * and which reports query text to TextChangeListeners only after typing pauses. The constructor
 * wraps the context in STYLE_BASE, looks up the inner views that the superclass inflates, applies
 * the theme style and then the XML attributes, and registers itself as its own query listener.
 * Each text change restarts a 600 ms timer on the handler, and the timer's runnable sends the
 * current text to every listener. On attach the view clears its query, zeroes all descendant
 * margins, puts any earlier query back and starts a layout listener that keeps the clear icon in
 * step with the text.
 */
package com.garrobex.pim.appbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import appbar.styled.StyledAppBarAttrs;
import appbar.styled.StyledAppBarDimens;
import appbar.StyledAppBarIds;
import appbar.StyledAppBarStyleable;
import appbar.styled.StyledAppBarStyles;

import java.util.HashSet;
import java.util.Set;

public class PIMSearchView extends androidx.appcompat.widget.SearchView implements SearchView.OnQueryTextListener
{
	/**
	 * These three fields cache the colours given to the setters so the getters can return them; a
	 * colour that comes only from a text appearance is not recorded here.
	 */
	protected int textColor;
	protected int drawableTintColor;
	protected int hintTextColor;
		
	/**
	 * Runs after every global layout pass: it re-applies the stored tint to the clear icon and
	 * hides the icon while the query is empty, so an empty field never shows it.
	 */
	protected final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
	{
		@Override
		public void onGlobalLayout()
		{
			clearIconView.setColorFilter(drawableTintColor);
			clearIconView.setVisibility(TextUtils.isEmpty(queryTextView.getText()) ? GONE : VISIBLE);
		}
	};

	protected final ImageView clearIconView;
	protected final View clearButton;
	protected final View searchBackgroundView;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * view, and listeners are called on that thread.
	 */
	protected final Handler handler = new Handler();
	protected final TextView queryTextView;
	protected final ImageView searchIconView;
		
	/**
	 * Reads the text when it runs, not when the change happened, so listeners get the query as it
	 * stands once the delay ends.
	 */
	protected final Runnable notifyListenersRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			for(TextChangeListener listener : textListeners)
			{
				listener.onTextChanged(String.valueOf(queryTextView.getText()));
			}
		}
	};

    /**
     * Being a HashSet, it calls listeners in no set order, and adding the same listener twice
     * keeps one entry.
     */
    protected final Set<TextChangeListener> textListeners = new HashSet<TextChangeListener>();
	
	public PIMSearchView(final Context context)
	{
		this(context, null);
	}
	
	public PIMSearchView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, StyledAppBarAttrs.ATTR_TITLE_STYLE);
	}
	
    public PIMSearchView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
    	// Only the superclass gets the themed wrapper, so the inner views inflate under
    	// STYLE_BASE, while the resource and theme lookups below use the caller's context.
    	super(new ContextThemeWrapper(context, StyledAppBarStyles.STYLE_BASE), attrs, defStyleAttr);

    	Resources r = context.getResources();
		int padding = (int)r.getDimension(StyledAppBarDimens.DIMEN_PADDING);
		
    	setId(StyledAppBarIds.ROOT_VIEW_ID);
    	setIconified(false);
		setIconifiedByDefault(false);
		
	    setPaddingRelative(0, padding, (int)r.getDimension(StyledAppBarDimens.DIMEN_ELEVATION), padding);

    	// These lookups work only after the superclass constructor has inflated the children; an
    	// id missing from that layout leaves its field null.
    	queryTextView = (TextView) findViewById(StyledAppBarIds.QUERY_TEXT_ID);
    	searchIconView = (ImageView) findViewById(StyledAppBarIds.SEARCH_ICON_ID);
    	clearButton = findViewById(StyledAppBarIds.CLEAR_BUTTON_ID);
    	clearIconView = (ImageView) findViewById(StyledAppBarIds.CLEAR_ICON_ID);
    	searchBackgroundView = findViewById(StyledAppBarIds.BACKGROUND_ID);

		// Attempt to apply base style.
    	final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(StyledAppBarAttrs.ATTR_TITLE_STYLE, outValue, true);
        // A resourceId of 0 means the theme gives no style reference for the attribute, so that
        // step is skipped.
        if(outValue.resourceId != 0)
        {
        	applyStyleAttributes(context, null, outValue.resourceId);	 
        } 
       
        // Apply style attributes from XML.
        if(attrs != null)
        {
        	// Runs after the theme style, so any attribute set in XML overrides the same attribute
        	// from the theme.
        	applyStyleAttributes(context, attrs, 0);
        }
		
        // Check for submit/text change events.
        setOnQueryTextListener(this);
    }

	/**
	 * A non-zero styleId wins over attrs, and with neither the method returns before reading
	 * anything; each attribute is applied only when present, so absent ones keep earlier values,
	 * and the appearance goes first so an explicit text colour overrides it.
	 */
	protected void applyStyleAttributes(final Context context, final AttributeSet attrs, final int styleId)
	{
		TypedArray a;
		
		if(styleId != 0)
		{
			a = context.obtainStyledAttributes(styleId, StyledAppBarStyleable.STYLEABLE_ATTRS);
		}
		else if(attrs != null)
		{
			a = context.obtainStyledAttributes(attrs, StyledAppBarStyleable.STYLEABLE_ATTRS);
		}
		else
		{
			return;
		}

		if(a.hasValue(StyledAppBarStyleable.ATTR_TEXT_APPEARANCE))
		{
			setTextAppearance(a.getResourceId(StyledAppBarStyleable.ATTR_TEXT_APPEARANCE, 0));
		}
		
		if(a.hasValue(StyledAppBarStyleable.ATTR_TEXT_COLOR))
		{
			setTextColor(a.getColor(StyledAppBarStyleable.ATTR_TEXT_COLOR, 0));
		}

		if(a.hasValue(StyledAppBarStyleable.ATTR_DRAWABLE_TINT))
		{
			setDrawableTintColor(a.getColor(StyledAppBarStyleable.ATTR_DRAWABLE_TINT, 0));
		}
		
		if(a.hasValue(StyledAppBarStyleable.ATTR_HINT_TEXT))
		{
			setHintText(a.getText(StyledAppBarStyleable.ATTR_HINT_TEXT));
		}
		
		if(a.hasValue(StyledAppBarStyleable.ATTR_HINT_TEXT_COLOR))
		{
			setHintTextColor(a.getColor(StyledAppBarStyleable.ATTR_HINT_TEXT_COLOR, 0));
		}

		a.recycle();
	}
	
	/**
	 * Walks the tree depth first and zeroes the margins of every descendant; each child's layout
	 * params are cast to MarginLayoutParams, so every descendant must use them.
	 */
	protected void resetMargins(final ViewGroup vg)
	{
	    for(int i = 0, count = vg.getChildCount(); i < count; i++)
	    {
	        View child = vg.getChildAt(i);
	        ViewGroup.MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
	        params.setMargins(0, 0, 0, 0);
	        
	        if (child instanceof ViewGroup)
	        {
	        	resetMargins((ViewGroup) child);
	        }
	    }
	}		
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Paired with the removal in onDetachedFromWindow, so each attach adds the listener once.
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		
		// Read before the clear below empties the query.
		String prevSearch = String.valueOf(queryTextView.getText());
		
    	clearButton.callOnClick();
		
		// Remove the margins of all nested child views.
		resetMargins(this);
		
		// A query that was present is put back, and listeners are scheduled to hear it as if it
		// had just been typed.
		if(!TextUtils.isEmpty(prevSearch))
		{
			setQuery(prevSearch, false);
			onQueryTextChange(prevSearch);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// The listener is removed before the superclass detaches, while this observer is still the
		// one it was added to.
		getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
		
		super.onDetachedFromWindow();
	}	
	
	@Override
	public boolean onQueryTextChange(final String newText)
	{
		// Cancels any pending run and schedules a new one, so typing "a", "ab", "abc" less than
		// 600 ms apart gives one call with "abc" 600 ms after the last key.
		handler.removeCallbacks(notifyListenersRunnable);
		handler.postDelayed(notifyListenersRunnable, 600); 
		
		// Returning false leaves SearchView's own handling in place.
		return false;
	}
	
	@Override
	public boolean onQueryTextSubmit(final String query)
	{
		return false;
	}	
	
	public int getDrawableTintColor()
	{
		return drawableTintColor;
	}
	
	public CharSequence getHintText()
	{
		return queryTextView.getHint();
	}
	
	public int getHintTextColor()
	{
		return hintTextColor;
	}
	
	public int getTextColor()
	{
		return textColor;
	}
	
	/**
	 * The clear icon is not tinted here; the layout listener reads the stored field and tints it
	 * on the next layout pass.
	 */
	public void setDrawableTintColor(final int drawableTintColor)
	{
		searchIconView.setColorFilter(drawableTintColor);
		searchBackgroundView.setBackgroundTintList(ColorStateList.valueOf(drawableTintColor));
		
		this.drawableTintColor = drawableTintColor;
	}
	
	public void setHintText(final CharSequence hintText)
    {
    	queryTextView.setHint(hintText);
    }
	
	public void setHintTextColor(final int hintTextColor)
    {
		queryTextView.setHintTextColor(hintTextColor);
		
		this.hintTextColor = hintTextColor;
    }
	
	public void setTextAppearance(final int resId)
	{
		queryTextView.setTextAppearance(queryTextView.getContext(), resId);
	}
	
    public void setTextColor(final int textColor)
    {
    	queryTextView.setTextColor(textColor);
    	
    	this.textColor = textColor;
    }
	
	/**
	 * Receives the query text once input has been idle for the debounce delay.
	 */
	public interface TextChangeListener
	{
		public void onTextChanged(String text);
	}
}
