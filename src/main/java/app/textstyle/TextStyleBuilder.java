/*
 * Builds a text-style decoration on top of DecorElement; its fluent setters forward color, font
 * family and alignment to parent fields. styleFlags packs a level into bits 8 and up and the flags
 * 1, 2 and 4 into the low byte; it starts at -1 until setStyleFlags runs.
 */
package app.textstyle;

import android.content.Context;

public final class TextStyleBuilder extends DecorElement {

    private int styleFlags;

    TextStyleBuilder(final Context context, final long accountId,
            final String packageName, final String messageId,
            final int level) {
        super(context, accountId, messageId, ElementKind.TextStyle, level);
        this.packageName = packageName;
        state = -1;
        position = -1;
        styleFlags = -1;
    }

    // Only the single flag values 1, 4 and 2 are accepted.
    private void validateKind(final int kind) {
        boolean valid = false;
        switch (kind) {
        case 1:
        case 4:
        case 2:
            valid = true;
        }
        if (!valid) {
            throw new IllegalArgumentException("Wrong value");
        }
    }

    public int getLevel() {
        // Example: 0x305 gives level 3, while the initial -1 gives -1, because >> keeps the sign.
        return (styleFlags & 0xFFFFFF00) >> 8;
    }

    public boolean hasFlag(final int flag) {
        validateKind(flag);
        // With 0x305, hasFlag(1) and hasFlag(4) are true and hasFlag(2) is false; any other flag
        // throws first.
        return (flag & (styleFlags & 0x000000FF)) > 0;
    }

    public TextStyleBuilder setColor(final int color) {
        super.setDescriptionResourceId(color);
        return this;
    }

    public TextStyleBuilder setFontFamily(final String description) {
        super.setDescriptionName(description);
        return this;
    }

    public TextStyleBuilder setAlignment(final int position) {
        super.setPosition(position);
        return this;
    }

    public void setStyleFlags(final int flags) {
        styleFlags = flags;
    }
}
