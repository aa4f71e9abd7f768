/*
 * Adds a floating label above one input child, either an EditText or an EmailTags view, and moves
 * the hint text between that label and the child's own hint. The constructor creates the label and
 * adds it as the first child. When an input child is added later, addView wires text, tag and
 * focus listeners to it, and each of them calls updateLabelState. The label is shown, clearing the
 * child hint, while the field has content or focus. Otherwise it is hidden and the hint goes back
 * to the child, with a scale and slide animation when requested.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import com.garrobex.widget.tags.TagListener;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

import resources.DimenIds;
import resources.Styleables;

public class FloatLabelLayout extends LinearLayout {
    private EditText editText;
    private EmailTags emailTags;
    private EditText emailTagsTextView;
    private TextView label;
    private CharSequence hintText;
    private Interpolator interpolator;
    /**
     * animating is true only while the out-animation runs. Focus changes during that time set
     * pendingLabelUpdate, which the animation's end handler consumes.
     */
    private boolean animating = false;
    private boolean pendingLabelUpdate = false;

    public FloatLabelLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Returns the child's text size divided by the label's, so the label can match the typed text.
     * For example, 48px over 32px gives 1.5. It returns 0 when no child has been added yet.
     */
    private float getAnimationTextSizeScale() {
        float scale=0;
        float fromSize;
        float toSize;
        if (editText!=null) {
            fromSize = editText.getTextSize();
            toSize = label.getTextSize();
            scale = fromSize / toSize;
        } else if (emailTags!=null) {
            fromSize = emailTagsTextView.getTextSize();
            toSize = label.getTextSize();
            scale = fromSize / toSize;
        }
        return scale;
    }

    /**
     * The label is reset to full size at its resting place. It then slides down by its own height
     * while shrinking or growing to the child's text size over 150 ms. Only when the animation
     * ends is the label hidden, the hint restored and any deferred update replayed.
     */
    private void animateLabelOut(boolean animate) {
        if (animate) {
            animating = true;
            final float scale = getAnimationTextSizeScale();

            ViewCompat.setScaleX(label, 1);

            ViewCompat.setScaleY(label, 1);
            ViewCompat.setTranslationY(label, 0);
            ViewCompat.animate(label)
                    .translationY(label.getHeight())
                    .setDuration(150)
                    .scaleX(scale)
                    .scaleY(scale)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View v) {
                            label.setVisibility(View.INVISIBLE);
                            setChildHint(FloatLabelLayout.this.hintText);
                            if (pendingLabelUpdate) {
                                updateLabelState(true);
                                pendingLabelUpdate = false;
                            }
                            animating  = false;
                        }
                    }).setInterpolator(interpolator)
                    .start();


        } else {
            label.setVisibility(View.INVISIBLE);
            setChildHint(hintText);
        }
    }

    /**
     * The label starts where the out-animation ends, one label height lower and at the child's
     * text size, then returns to full size. setListener(null) removes the end handler left by
     * animateLabelOut on the label's reused animator, so the label is not hidden afterwards.
     */
    private void animateLabelIn(boolean animate) {
        if (animate) {
            label.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationY(label, label.getHeight());
            float scale = getAnimationTextSizeScale();
            ViewCompat.setScaleX(label, scale);
            ViewCompat.setScaleY(label, scale);
            ViewCompat.animate(label)
                    .translationY(0)
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(150)
                    .setListener(null)
                    .setInterpolator(interpolator)
                    .start();

        } else {
            label.setVisibility(View.VISIBLE);
        }
        setChildHint(null);
    }

    private void setChildHint(CharSequence hint) {
        if (editText!=null) {
            editText.setHint(hint);
        } else if (emailTags != null) {
            emailTagsTextView.setHint(hint);
        }
    }

    /**
     * Text edits update the label without animation, while focus changes animate it. If the
     * attribute gave no hint, the EditText's own hint is taken. A second EditText is rejected.
     */
    private void setEditText(EditText editText) {
        if (this.editText == null) {
            this.editText = editText;

            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    updateLabelState(false);
                }
            });

            this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!animating) {
                        updateLabelState(true);
                    } else {
                        //will be picked up in the animateLabelOut method when its done
                        pendingLabelUpdate=true;
                    }
                }
            });

            if (TextUtils.isEmpty(hintText)) {
                setHint(this.editText.getHint());
            }
            updateLabelState(false);

        } else {
            throw new IllegalArgumentException("We already have an EditText, can only have one");
        }
    }

    /**
     * Any tag update, selection or removal refreshes the label. A missing hint is taken from the
     * view's tag object. The label margins copy the text view's padding so that it lines up with
     * the typed text.
     */
    private void setEmailTags(EmailTags emailTagsView) {
        if (emailTags == null) {
            emailTags = emailTagsView;
            emailTagsTextView = emailTags.getTextView();
            updateLabelState(false);

            emailTags.setOnTagListChanged(new TagListener<EmailContact>() {
                @Override
                public void onTagUpdated(EmailContact emailContact) {
                    updateLabelState(false);
                }

                @Override
                public void onTagSelected(EmailContact emailContact) {
                    updateLabelState(false);
                }

                @Override
                public void onTagRemoved(EmailContact emailContact) {
                    updateLabelState(false);
                }
            });

            emailTagsTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!animating) {
                        updateLabelState(true);
                    } else {
                        //will be picked up in the animateLabelOut method when its done
                        pendingLabelUpdate=true;
                    }

                }
            });

            if (TextUtils.isEmpty(hintText) && emailTags.getTag() != null) {
                setHint(emailTags.getTag().toString());
            }

            //update the label margins to match the padding of the email tags text
            setLabelMargins(emailTags.getTextViewPaddingLeft(), emailTags.getTextViewPaddingRight());

        } else {
            throw new IllegalArgumentException("We already have an EditText, can only have one");
        }
    }

    /**
     * New wrap-content params replace any the label had before.
     */
    private void setLabelMargins(int start, int end) {
        ViewGroup.MarginLayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(start);
        lp.setMarginEnd(end);
        label.setLayoutParams(lp);
    }

    /**
     * The label itself passes through here from the constructor but matches neither check. Inputs
     * are wired before super.addView attaches them.
     */
    @Override
    public final void addView(View view, int index, final ViewGroup.LayoutParams layoutParams) {
        if (view instanceof EditText) {
            setEditText((EditText) view);
        }
        if (view instanceof EmailTags) {
            Context context = view.getContext();
            Resources res = context.getResources();


            //have to set the label text size for the email tags
            float labelSize = res.getDimension(DimenIds.email_tags_label_text_size);
            // The pixel dimension divided by density is passed to setTextSize in its default unit.
            // For example, 24px at density 2.0 becomes 12. This happens before setEmailTags, so
            // later scale ratios use the new size.
            float density = res.getDisplayMetrics().density;
            label.setTextSize(labelSize / density);

            setEmailTags((EmailTags) view);

        }
        super.addView(view, index, layoutParams);
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getLabel() {
        return label;
    }

    /**
     * With no input child, both flags stay false, and a visible label is hidden.
     */
    public void updateLabelState(boolean animate) {
        boolean hasText = false;
        boolean isFocused = false;
        if (editText != null) {
            hasText = !TextUtils.isEmpty(editText.getText());
            isFocused = editText.isFocused();
        } else {
            if (emailTags != null) {
                // True when text is typed or the field holds at least one tag.
                hasText = !(TextUtils.isEmpty(emailTagsTextView.getText()) && !(emailTags.getUnsortedTagValues().size() > 0));
                isFocused = emailTagsTextView.isFocused();
            }
        }

        // The label is activated while the field has focus
        label.setActivated(isFocused);

        // The visibility checks make sure that an animation starts only on an actual change
        // between shown and hidden.
        if (hasText || isFocused) {
            if (label.getVisibility() != VISIBLE) {
                animateLabelIn(animate);
            }
        } else if (label.getVisibility() == VISIBLE) {
            animateLabelOut(animate);
        }
    }

    /**
     * Only the label text changes now; the child receives the new hint the next time the label
     * hides.
     */
    public void setHint(CharSequence hint) {
        hintText = hint;
        label.setText(hint);
    }

    /**
     * The hint attribute may be absent, which leaves hintText null. The label starts invisible and
     * uses the small text appearance unless the attribute names another one. The typed array is
     * recycled once both values are read.
     */
    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.FloatLabelLayout);
        hintText = a.getText(Styleables.FloatLabelLayout_hintText);

        label = new TextView(context);
        label.setVisibility(View.INVISIBLE);
        label.setText(hintText);

        // Scale the label from its top-left corner.
        ViewCompat.setPivotX(label, 0);
        ViewCompat.setPivotY(label, 0);

        final int labelAppearance = a.getResourceId(Styleables.FloatLabelLayout_labelTextAppearance,
                android.R.style.TextAppearance_Small);

        label.setTextAppearance(context, labelAppearance);
        a.recycle();

        addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.fast_out_slow_in);
    }
}
