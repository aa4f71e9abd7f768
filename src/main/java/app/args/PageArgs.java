/*
 * Bundles the context, item list, argument bundle and result handler that a page receives, each
 * set once in the constructor and never reassigned, since all four fields are final.
 */
package app.args;

import android.content.Context;
import android.os.Bundle;

import app.items.ItemModel;

import java.util.List;

import app.ads.ResultHandler;

public class PageArgs {

    private final Context context;
    private final List items;
    private final Bundle args;
    private final ResultHandler resultHandler;

    public PageArgs(final Context context,
                    final List<ItemModel> items,
                    final Bundle args,
                    final ResultHandler resultHandler) {
        this.context = context;
        this.items = items;
        this.args = args;
        this.resultHandler = resultHandler;
    }

}
