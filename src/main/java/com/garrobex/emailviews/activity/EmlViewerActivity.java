package com.garrobex.emailviews.activity;

import android.os.Bundle;

/**
 * A version of the SwipeableEmailActivity launched to view an imported EML file, rather than as part of viewing
 * an email.
 */
public class EmlViewerActivity extends SwipeableEmailActivity {

    /**
     * Null when the launching intent has no account_id extra or a negative one.
     */
    private Long accountId;

    @Override
    public void exitActivity() {
        // do nothing
    }

    public Long getAccountId() {
        return accountId;
    }

    /* (non-Javadoc)
     * @see com.garrobex.emailviews.activity.SwipeableEmailActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init variables
        accountId = getIntent().getLongExtra("account_id", -1L);
        // The -1 default marks a missing extra, and any negative id is stored as null.
        if (accountId < 0) {
            accountId = null;
        }
    }

}
