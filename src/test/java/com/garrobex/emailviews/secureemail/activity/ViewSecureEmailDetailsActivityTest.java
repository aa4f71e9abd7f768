package com.garrobex.emailviews.secureemail.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garrobex.hub.calllog.CallDetailsActivityTest;
import com.garrobex.message.service.MessageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.resources.IdsMain;
import stubs.companion.Companion;

/** The secure-email details screen shows the signature status the secure-message provider decoded. */
@RunWith(RobolectricTestRunner.class)
public class ViewSecureEmailDetailsActivityTest {

    @Test
    public void showsTheDecodedSignatureStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Companion.install(app);
        CallDetailsActivityTest.grantEssentialPermissions(app);
        ContentValues decoded = new ContentValues();
        decoded.put("message_id", 7);
        decoded.put("signature_status", 0);
        decoded.put("chain_status", 1);
        decoded.put("certificate_status", 0);
        decoded.put("encoding", 0x10001); // S/MIME, signed
        decoded.put("signed_by", "eve@work.example");
        decoded.put("decode_error", 0);
        app.getContentResolver().insert(Uri.parse("content://com.garrobex.securemessage.provider/decodedinfo"), decoded);
        MessageValue message = new MessageValue();
        message.id = 7;
        message.subject = "Signed minutes";
        message.sender = "Eve Stone";
        message.senderAddress = "eve@work.example";
        message.setStateBits(0x400000L);

        ActivityController<ViewSecureEmailDetailsActivity> details = Robolectric.buildActivity(ViewSecureEmailDetailsActivity.class,
                new Intent(app, ViewSecureEmailDetailsActivity.class).putExtra("message", message)).setup();
        TextView status = details.get().findViewById(IdsMain.VERIFY_STATUS);
        for (long end = System.currentTimeMillis() + 5000; status.getText().length() == 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("The signature is valid", status.getText().toString());
        details.pause().stop().destroy();
    }
}
