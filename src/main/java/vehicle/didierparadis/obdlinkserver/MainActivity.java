package vehicle.didierparadis.obdlinkserver;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vehicle.didierparadis.obdlinkserver.vehicle.didierparadis.odblinkserver.data.VehicleData;

public class MainActivity extends AppCompatActivity {

    private TextView mTextMessage;
    private String mMainString = "";
    private String mLogString = "";

    /**
     * The OBD thread appends to this list through addVehicleData and HTTP threads copy it, so it
     * is synchronised. It holds at most 3000 entries.
     */
    List<VehicleData> arrayVehicleData = Collections.synchronizedList(new ArrayList<VehicleData>());

    HttpServerThread httpServerThread;
    ObdLinkThread obdLinkThread;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    mTextMessage.setText(R.string.title_home);
                    return true;
                case R.id.navigation_dashboard:
                    mTextMessage.setText(R.string.title_dashboard);
                    return true;
                case R.id.navigation_debug:
                    mTextMessage.setText("Debug");
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        mTextMessage = findViewById(R.id.message);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // Création d'un serveur HTTP
        httpServerThread = new HttpServerThread( this );
        // Both background threads are started on every call to onCreate and closed in onDestroy.
        httpServerThread.start();

        obdLinkThread = new ObdLinkThread( this );
        obdLinkThread.start();
    }

    /**
     * The threads hold this activity, the port and the adapter: they are closed, so that a
     * recreated activity, after a rotation for example, starts its own.
     */
    @Override
    protected void onDestroy() {
        httpServerThread.close();
        obdLinkThread.close();
        super.onDestroy();
    }

    /**
     * Can be called from any thread, because the view update is posted to the UI thread. The
     * newest line goes first.
     */
    public void addLog(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {

                mLogString = text + "\n" + mLogString;
                // Keeps the first 1500 characters, which are the newest lines, so the oldest text
                // is dropped.
                if (mLogString.length() > 1500) {
                    mLogString = mLogString.substring(0, 1500);
                }

                String str = mMainString + "\n\n" + mLogString;

                mTextMessage.setText(str);
            }
        });

    }

    /**
     * Replaces the persistent header text rather than adding to it.
     */
    public void addMainLog(final String text) {

        runOnUiThread(new Runnable() {
            public void run() {

                mMainString = text;

                String str = mMainString + "\n\n" + mLogString;

                mTextMessage.setText(str);
            }
        });

    }

    public void addVehicleData(VehicleData vd) {

        arrayVehicleData.add(vd);

        // Each add removes at most one entry, the oldest, so the size never goes above 3000.
        if (arrayVehicleData.size() > 3000) arrayVehicleData.remove(0);
    }

}
