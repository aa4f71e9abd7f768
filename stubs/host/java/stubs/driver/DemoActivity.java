/*
 * A screen of plain framework views for trying the start driver's steps (stubs/example.steps);
 * not part of the app.
 */
package stubs.driver;

import android.app.Activity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class DemoActivity extends androidx.appcompat.app.AppCompatActivity {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setId(android.R.id.text1);
        status.setText("Hello " + getIntent().getStringExtra("name") + "\nWelcome");
        root.addView(status);
        EditText edit = new EditText(this);
        edit.setId(android.R.id.edit);
        edit.setHint("Your name");
        root.addView(edit);
        Button go = new Button(this);
        go.setText("Go");
        go.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Hi " + edit.getText())
                .setPositiveButton("OK", (d, w) -> status.setText("dialog ok")).show());
        go.setOnLongClickListener(v -> {
            Toast.makeText(this, "long press", Toast.LENGTH_SHORT).show();
            return true;
        });
        root.addView(go);
        Button child = new Button(this);
        child.setText("Child");
        child.setOnClickListener(v -> startActivityForResult(new Intent(this, Child.class), 7));
        root.addView(child);
        Button notify = new Button(this);
        notify.setText("Notify");
        notify.setOnClickListener(v -> {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("demo", "Demo", NotificationManager.IMPORTANCE_DEFAULT));
            nm.notify(3, new Notification.Builder(this, "demo").setSmallIcon(android.R.drawable.star_on)
                    .setContentTitle("New mail").setContentText("from Ann")
                    .addAction(new Notification.Action.Builder(null, "Reply", null).build()).build());
        });
        root.addView(notify);
        Button ask = new Button(this);
        ask.setText("Ask");
        ask.setOnClickListener(v -> requestPermissions(new String[] {"android.permission.READ_CONTACTS",
                "android.permission.CAMERA"}, 5));
        root.addView(ask);
        Button crash = new Button(this);
        crash.setText("Crash");
        crash.setOnClickListener(v -> {
            throw new IllegalStateException("demo crash");
        });
        root.addView(crash);
        android.widget.CheckBox agree = new android.widget.CheckBox(this);
        agree.setText("Agree");
        agree.setOnCheckedChangeListener((b, checked) -> crash.setEnabled(!checked));
        root.addView(agree);
        TextView swipe = new TextView(this);
        swipe.setText("Swipe me");
        swipe.setPadding(0, 40, 0, 40);
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                status.setText(vx < 0 ? "swiped left" : "swiped right");
                return true;
            }
        });
        swipe.setOnTouchListener((v, e) -> gestures.onTouchEvent(e));
        root.addView(swipe);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[] {"Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa",
                        "Lambda", "Omega"}));
        list.setOnItemClickListener((p, v, pos, id) -> status.setText("item " + pos));
        root.addView(list);
        setContentView(root);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.setText("got " + intent.getStringExtra("what"));
            }
        }, new IntentFilter("demo.PING"), RECEIVER_NOT_EXPORTED);
    }

    /** A second screen: answers its caller, or goes back to the first screen. */
    public static class Child extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button done = new Button(this);
            done.setText("Done");
            done.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("answer", "from child"));
                finish();
            });
            Button home = new Button(this);
            home.setText("Home");
            home.setOnClickListener(v -> startActivity(new Intent(this, DemoActivity.class).putExtra("name", "home")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));
            LinearLayout buttons = new LinearLayout(this);
            buttons.addView(done);
            buttons.addView(home);
            setContentView(buttons);
        }
    }

    /** Shows its intent's text as a toast and stops. */
    public static class Echo extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Toast.makeText(this, "echo " + intent.getStringExtra("what"), Toast.LENGTH_SHORT).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, android.R.id.copy, 0, "Copy");
        menu.add(0, 1, 1, "Refresh");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        status.setText("menu " + item.getTitle());
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        status.setText("new intent " + intent.getStringExtra("name"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        status.setText("permissions " + requestCode + " " + java.util.Arrays.toString(results));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        status.setText("result " + requestCode + " " + resultCode + " " + (data == null ? null : data.getStringExtra("answer")));
    }
}
